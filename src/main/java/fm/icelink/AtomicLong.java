/*
 * Wraps the JDK atomic long as a thread-safe counter. increment and add return the updated value,
 * and toString formats the current value.
 */
package fm.icelink;

/**
 * A thread-safe counter.
 */
public class AtomicLong {
    private java.util.concurrent.atomic.AtomicLong __value = new java.util.concurrent.atomic.AtomicLong();

    public long increment() {
        return __value.incrementAndGet();
    }

    public long add(long value) {
        return __value.addAndGet(value);
    }

    public long getValue() {
        return __value.get();
    }

    public String toString() {
        return LongExtensions.toString(getValue());
    }
}
