package fm.icelink;

/**
 * A packet built by the FEC producer: a RED packet, or an FEC packet wrapped in RED.
 */
public class FecRedPacket {
    private DataBuffer _data;

    FecRedPacket(DataBuffer data) {
        setData(data);
    }

    public DataBuffer getData() {
        return _data;
    }

    private void setData(DataBuffer value) {
        _data = value;
    }

    public int getLength() {
        return _data.getLength();
    }
}
