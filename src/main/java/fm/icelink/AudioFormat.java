/*
 * Audio media format: the name and clock rate go to MediaFormat, and this class adds a channel
 * count.
 */
package fm.icelink;

public class AudioFormat extends MediaFormat<AudioFormat> {
    private int _channelCount;

    public AudioFormat(String name, int clockRate, int channelCount) {
        super(name, clockRate);
        _channelCount = channelCount;
    }

    public int getChannelCount() {
        return _channelCount;
    }
}
