package fm.icelink;

/**
 * A media format: name and clock rate, and the payload type it is registered under.
 */
public abstract class MediaFormat<TFormat extends MediaFormat<TFormat>> {
    public static String getRedName() {
        return "red";
    }

    public static String getUlpFecName() {
        return "ulpfec";
    }

    private String _name;
    private int _clockRate;
    private String _parameters;
    private boolean _isPacketized;
    private boolean _isEncrypted;
    private int _registeredPayloadType = -1;

    public MediaFormat(String name, int clockRate) {
        _name = name;
        _clockRate = clockRate;
    }

    public String getName() {
        return _name;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public String getParameters() {
        return _parameters;
    }

    public void setParameters(String value) {
        _parameters = value;
    }

    /**
     * The buffers of this format hold RTP packets.
     */
    public boolean getIsPacketized() {
        return _isPacketized;
    }

    public void setIsPacketized(boolean value) {
        _isPacketized = value;
    }

    /**
     * The packets of this format are already protected.
     */
    public boolean getIsEncrypted() {
        return _isEncrypted;
    }

    public void setIsEncrypted(boolean value) {
        _isEncrypted = value;
    }

    public int getRegisteredPayloadType() {
        return _registeredPayloadType;
    }

    public void setRegisteredPayloadType(int value) {
        _registeredPayloadType = value;
    }
}
