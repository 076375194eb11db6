package platformrandom;

import java.util.Random;

/**
 * A source of Random instances.
 */
public abstract class AbstractRandomSource {

    public abstract Random getRandom();
}
