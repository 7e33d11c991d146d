package fm.icelink;

import java.util.Arrays;

/**
 * One stage of a frame's media: data buffers (RTP packets when the format is packetized) and the
 * media sequence number of each.
 */
public abstract class MediaBuffer<TFormat extends MediaFormat<TFormat>, TBuffer extends MediaBuffer<TFormat, TBuffer>> implements Cloneable {
    private TFormat _format;
    private DataBuffer[] _dataBuffers;
    private long _sequenceNumber;
    private long[] _sequenceNumbers;

    public MediaBuffer(DataBuffer dataBuffer, TFormat format) {
        _dataBuffers = new DataBuffer[]{dataBuffer};
        _format = format;
    }

    public TFormat getFormat() {
        return _format;
    }

    public void setFormat(TFormat value) {
        _format = value;
    }

    /**
     * The first data buffer.
     */
    public DataBuffer getDataBuffer() {
        return _dataBuffers.length == 0 ? null : _dataBuffers[0];
    }

    /**
     * Replaces all data buffers with one.
     */
    public void setDataBuffer(DataBuffer value) {
        _dataBuffers = new DataBuffer[]{value};
    }

    public DataBuffer[] getDataBuffers() {
        return _dataBuffers;
    }

    public void setDataBuffers(DataBuffer[] value) {
        _dataBuffers = value;
    }

    /**
     * The extended media sequence number, which does not wrap at 16 bits.
     */
    public long getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setSequenceNumber(long value) {
        _sequenceNumber = value;
    }

    public long[] getSequenceNumbers() {
        return _sequenceNumbers;
    }

    public void setSequenceNumbers(long[] value) {
        _sequenceNumbers = value;
    }

    /**
     * The 16-bit sequence number in the first packet's RTP header.
     */
    public int getRtpSequenceNumber() {
        return getDataBuffer().read16(2);
    }

    /**
     * Shallow: the clone's arrays may be replaced without touching this buffer.
     */
    public TBuffer clone() {
        try {
            MediaBuffer<TFormat, TBuffer> clone = (MediaBuffer<TFormat, TBuffer>)super.clone();
            clone._dataBuffers = Arrays.copyOf(_dataBuffers, _dataBuffers.length);
            return (TBuffer)clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
