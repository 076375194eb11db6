/*
 * Pins down IntRange and RangeIterator. An IntRange includes both ends and compares, hashes and
 * prints by them, while all empty ranges equal one another. A RangeIterator yields its first value
 * and then moves by its step while it has not passed last, in either direction.
 */
package range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangeTest {

    @Test
    public void intRangeHoldsItsBothEnds() {
        IntRange range = new IntRange(2, 5);
        assertTrue(range.contains(2) && range.contains(5));
        assertFalse(range.contains(1) || range.contains(6));
        assertFalse(range.isEmpty());
        assertEquals("2..5", range.toString());
        assertEquals(67, range.hashCode());
    }

    @Test
    public void emptyRangesAreAllEqual() {
        // A start above the end gives an empty range, so emptiness rather than the ends decides
        // equality and hash.
        IntRange empty = new IntRange(3, 1);
        assertTrue(empty.isEmpty());
        assertFalse(empty.contains(2));
        assertEquals(new IntRange(9, 0), empty);
        assertEquals(-1, empty.hashCode());
        assertEquals(new IntRange(2, 5), new IntRange(2, 5));
        assertNotEquals(new IntRange(2, 5), new IntRange(2, 6));
        assertNotEquals(new IntRange(2, 5), empty);
    }

    @Test
    public void iteratorStepsUpAndDownToLast() {
        assertEquals(List.of(1, 3, 5), drain(new RangeIterator(1, 5, 2)));
        assertEquals(List.of(5, 3, 1), drain(new RangeIterator(5, 1, -2)));
    }

    @Test
    public void iteratorPointingAwayFromLastIsEmpty() {
        // A positive step from 5 points away from 1, so nothing is yielded and nextInt throws at
        // once.
        RangeIterator iterator = new RangeIterator(5, 1, 1);
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::nextInt);
    }

    @Test
    public void iteratorThrowsOnceDone() {
        RangeIterator iterator = new RangeIterator(1, 3, 2);
        drain(iterator);
        // Stepping 1..3 by 2 yields 1 and 3; one more call throws instead of going on to 5.
        assertThrows(NoSuchElementException.class, iterator::nextInt);
    }

    private static List<Integer> drain(RangeIterator iterator) {
        List<Integer> values = new ArrayList<>();
        while (iterator.hasNext()) values.add(iterator.next());
        return values;
    }
}
