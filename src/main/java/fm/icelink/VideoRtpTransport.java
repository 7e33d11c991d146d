/*
 * Binds RtpTransport to the video types and passes the NACK, RED/FEC and jitter settings through
 * with StreamType.Video.
 */
package fm.icelink;

public class VideoRtpTransport extends RtpTransport<VideoFrame, VideoBuffer, VideoBufferCollection, VideoFormat, VideoFormatCollection> {
    public VideoRtpTransport(Object lockObject, NackConfig nackConfig, RedFecConfig redFecConfig, JitterConfig jitterConfig, boolean disableAutomaticReports) {
        super(lockObject, StreamType.Video, nackConfig, redFecConfig, jitterConfig, disableAutomaticReports);
    }

    /**
     * Returns a typed VideoFrame array of the requested length.
     */
    public VideoFrame[] createFormatArray(int length) {
        return new VideoFrame[length];
    }
}
