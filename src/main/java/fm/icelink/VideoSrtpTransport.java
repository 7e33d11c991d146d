/*
 * Binds SrtpTransport to the video types.
 */
package fm.icelink;

public class VideoSrtpTransport extends SrtpTransport<VideoFrame, VideoBuffer, VideoBufferCollection, VideoFormat, VideoFormatCollection> {
    public VideoSrtpTransport(Object lockObject, IceTransport rtpTransport) {
        super(lockObject, rtpTransport);
    }

    /**
     * Wraps a received packet and its format as a one-buffer video frame, which generateFrame then
     * stamps.
     */
    protected VideoFrame createFrame(DataBuffer dataBuffer, VideoFormat format) {
        return new VideoFrame(new VideoBuffer(dataBuffer, format));
    }
}
