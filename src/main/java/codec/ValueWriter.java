/*
 * Chainable writer of typed values keyed by FieldKey; each call returns a writer for chaining and
 * may throw IOException.
 */
package codec;

import java.io.IOException;

public interface ValueWriter {

    ValueWriter writeBoolean(final FieldKey field, final boolean value)
            throws IOException;

    ValueWriter writeObject(final FieldKey field, final Object value)
            throws IOException;

    ValueWriter writeInt(final FieldKey field, final int value)
            throws IOException;

    ValueWriter writeLong(final FieldKey field, final long value)
            throws IOException;
}
