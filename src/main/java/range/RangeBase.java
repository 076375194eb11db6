package range;

/**
 * Bounds and step of a range of ints, from start to endInclusive.
 */
public abstract class RangeBase {
    private final int first;
    private final int last;
    private final int step;

    protected RangeBase(int start, int endInclusive, int step) {
        this.first = start;
        this.last = endInclusive;
        this.step = step;
    }

    public int first() {
        return first;
    }

    public int last() {
        return last;
    }

    /**
     * Empty when the step points away from last.
     */
    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }
}
