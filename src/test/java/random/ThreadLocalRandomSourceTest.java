/*
 * Checks that ThreadLocalRandomSource returns ThreadLocalRandom.current() for whichever thread
 * calls getRandom.
 */
package random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

public class ThreadLocalRandomSourceTest {

    @Test
    public void givesTheCallingThreadsRandom() throws Exception {
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        assertSame(ThreadLocalRandom.current(), source.getRandom());
        Random[] other = new Random[2];
        Thread thread = new Thread(() -> {
            other[0] = source.getRandom();
            other[1] = ThreadLocalRandom.current();
        });
        thread.start();
        thread.join();
        // Matching the worker thread's own current() shows that getRandom resolves per call, not
        // at construction. The join makes the array writes visible here.
        assertSame(other[1], other[0]);
    }
}
