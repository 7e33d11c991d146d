/*
 * Plain holder of NACK settings, with defaults of 512 packets for the send buffer and 128 for the
 * receive buffer. Nothing here checks the values, so a zero or negative length is stored exactly
 * as given.
 */
package fm.icelink;

/**
 * NACK retransmission settings: buffering is on by default; lengths count packets.
 */
public class NackConfig {
    private boolean _disableBuffering;
    private int _sendBufferLength = 512;
    private int _receiveBufferLength = 128;

    public boolean getDisableBuffering() {
        return _disableBuffering;
    }

    public void setDisableBuffering(boolean value) {
        _disableBuffering = value;
    }

    public int getSendBufferLength() {
        return _sendBufferLength;
    }

    public void setSendBufferLength(int value) {
        _sendBufferLength = value;
    }

    public int getReceiveBufferLength() {
        return _receiveBufferLength;
    }

    public void setReceiveBufferLength(int value) {
        _receiveBufferLength = value;
    }
}
