package fm.icelink;

/**
 * One generic NACK entry: a lost packet id and a 16-bit bitmask of the following lost packets.
 */
public class GenericNack {
    private int _packetId;
    private int _bitmask;

    /**
     * Bit i-1 of the bitmask set means packet id + i is lost too.
     */
    public GenericNack(int packetId, int bitmask) {
        _packetId = packetId;
        _bitmask = bitmask;
    }

    public int getPacketId() {
        return _packetId;
    }

    public int getBitmask() {
        return _bitmask;
    }

    public int getLostPacketIdPlusLength() {
        return 16;
    }

    public boolean getLostPacketIdPlus(int index) {
        return ((_bitmask >> (index - 1)) & 1) != 0;
    }
}
