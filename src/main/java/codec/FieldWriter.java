/*
 * Chainable writer for a field name and a boolean flag.
 */
package codec;

import java.io.IOException;

public interface FieldWriter {

    FieldWriter writeName(final String name) throws IOException;

    FieldWriter writeFlag(final boolean flag) throws IOException;
}
