/*
 * Adds to the base statistics what sender and receiver share: the synchronization source, codec
 * statistics, and counts of NACK, PLI and FIR feedback. Each is a plain field behind a getter and
 * setter, and nothing here computes or validates them.
 */
package fm.icelink;

/**
 * What sender and receiver statistics have in common.
 */
public abstract class MediaStats extends BaseStats {
    /**
     * Zero until set, unlike a media frame, whose source starts at -1.
     */
    private long _synchronizationSource;
    private CodecStats _codec;
    private long _nackCount;
    private long _pliCount;
    private long _firCount;

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public CodecStats getCodec() {
        return _codec;
    }

    public void setCodec(CodecStats value) {
        _codec = value;
    }

    public long getNackCount() {
        return _nackCount;
    }

    public void setNackCount(long value) {
        _nackCount = value;
    }

    public long getPliCount() {
        return _pliCount;
    }

    public void setPliCount(long value) {
        _pliCount = value;
    }

    public long getFirCount() {
        return _firCount;
    }

    public void setFirCount(long value) {
        _firCount = value;
    }
}
