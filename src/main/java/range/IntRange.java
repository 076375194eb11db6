/*
 * Inclusive int range with step 1. Its equality and hash treat all empty ranges alike; for
 * example, 5..3 equals 1..0, and both hash to -1.
 */
package range;

import internal.ConstructorMarker;

public final class IntRange extends RangeBase {

    public static final Marker MARKER = new Marker(null);

    /**
     * Shared empty range, since 1 > 0.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            IntRange other = (IntRange) obj;
            // Two empty ranges are equal whatever their bounds; otherwise both ends must match.
            if (!isEmpty() || !other.isEmpty()) {
                if (first() != other.first() || last() != other.last()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For example, 2..5 hashes to 2*31+5 = 67.
        return (first() * 31) + last();
    }

    @Override
    public boolean isEmpty() {
        return first() > last();
    }

    public boolean contains(int value) {
        return first() <= value && value <= last();
    }

    @Override
    public String toString() {
        // Prints the bounds even for an empty range, for example "5..3".
        return first() + ".." + last();
    }

    public static final class Marker {
        public Marker(ConstructorMarker marker) {
            this();
        }

        private Marker() {}
    }
}
