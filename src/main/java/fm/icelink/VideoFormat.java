/*
 * A MediaFormat for video, built from a name and a clock rate.
 */
package fm.icelink;

public class VideoFormat extends MediaFormat<VideoFormat> {
    public VideoFormat(String name, int clockRate) {
        super(name, clockRate);
    }
}
