/*
 * Statistics record for a codec: name, clock rate, parameters, payload type and channel count.
 * Each field is a plain property, and the record also carries the id and timestamp inherited from
 * BaseStats. Example prints only the name, and treats a missing codec as none.
 */
package fm.icelink;

public class CodecStats extends BaseStats {
    private String _name;
    private int _clockRate;
    private String _parameters;
    private int _payloadType;
    private int _channelCount;

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public int getClockRate() {
        return _clockRate;
    }

    public void setClockRate(int value) {
        _clockRate = value;
    }

    public String getParameters() {
        return _parameters;
    }

    public void setParameters(String value) {
        _parameters = value;
    }

    public int getPayloadType() {
        return _payloadType;
    }

    public void setPayloadType(int value) {
        _payloadType = value;
    }

    public int getChannelCount() {
        return _channelCount;
    }

    public void setChannelCount(int value) {
        _channelCount = value;
    }
}
