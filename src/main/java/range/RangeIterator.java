/*
 * Iterates an arithmetic progression from first toward last by step, which may be positive or
 * negative. It detects the end by equality with last, so last must be reachable from first in
 * whole steps.
 */
package range;

import collections.IntIteratorBase;

import java.util.NoSuchElementException;

public final class RangeIterator extends IntIteratorBase {
    private final int step;
    private final int last;
    private boolean hasMore;
    private int next;

    public RangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;

        // Empty when the start already lies past the end for the step's direction; for example,
        // first 5, last 3 and step 1 yield nothing.
        this.hasMore = !(step > 0 ? first > last : first < last);
        this.next = this.hasMore ? first : this.last;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Returning last ends the iteration, and any further call throws.
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = value + this.step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }
}
