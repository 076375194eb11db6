/*
 * Supplies the calling thread's own Random, so each thread draws from a separate generator without
 * shared state.
 */
package random;

import internal.NullChecks;
import platformrandom.AbstractRandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Uses random source provided by [ThreadLocalRandom.current].
 */
public final class ThreadLocalRandomSource extends AbstractRandomSource {

    @Override
    public Random getRandom() {
        Random random = ThreadLocalRandom.current();
        // Checks the result of current() for null before returning it.
        NullChecks.checkNotNull(random, "current()");
        return random;
    }
}
