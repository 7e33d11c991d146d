/*
 * A MediaBuffer bound to VideoFormat: one data buffer with its video format.
 */
package fm.icelink;

public class VideoBuffer extends MediaBuffer<VideoFormat, VideoBuffer> {
    public VideoBuffer(DataBuffer dataBuffer, VideoFormat format) {
        super(dataBuffer, format);
    }
}
