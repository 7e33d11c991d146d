/*
 * A mutable box around one long, so a value can be shared and updated by reference.
 */
package fm.icelink;

public class LongHolder {
    private long _value;

    public LongHolder(long value) {
        setValue(value);
    }

    public long getValue() {
        return _value;
    }

    public void setValue(long value) {
        _value = value;
    }
}
