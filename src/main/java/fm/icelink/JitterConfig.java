/*
 * Holds two jitter buffer settings that callers read and write; nothing in this class acts on
 * them.
 */
package fm.icelink;

/**
 * Jitter buffer settings: the buffer length is in milliseconds.
 */
public class JitterConfig {
    private boolean _disableBuffering;
    /**
     * Defaults to 100 ms of hold before a frame is due.
     */
    private int _bufferLength = 100;

    public boolean getDisableBuffering() {
        return _disableBuffering;
    }

    public void setDisableBuffering(boolean value) {
        _disableBuffering = value;
    }

    public int getBufferLength() {
        return _bufferLength;
    }

    public void setBufferLength(int value) {
        _bufferLength = value;
    }
}
