package codec;

/**
 * Names a field that a ValueWriter writes a value under.
 */
public interface FieldKey {
}
