package fm.icelink;

/**
 * One FIR entry (RFC 5104 section 4.3.1): the SSRC asked for a key frame and an 8-bit command
 * sequence number.
 */
public class FirEntry {
    private long _synchronizationSource;
    private int _sequenceNumber;
    private int _lastSequenceNumber;

    public FirEntry(long ssrc, int sequenceNumber) {
        _synchronizationSource = ssrc;
        _sequenceNumber = sequenceNumber;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public int getSequenceNumber() {
        return _sequenceNumber;
    }

    public int getLastSequenceNumber() {
        return _lastSequenceNumber;
    }

    public void setLastSequenceNumber(int value) {
        _lastSequenceNumber = value;
    }
}
