/*
 * A MediaFrame over video buffers, built from one buffer.
 */
package fm.icelink;

public class VideoFrame extends MediaFrame<VideoBuffer, VideoBufferCollection, VideoFormat, VideoFrame> {
    public VideoFrame(VideoBuffer buffer) {
        super(buffer);
    }
}
