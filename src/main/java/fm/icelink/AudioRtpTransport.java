/*
 * Specializes the generic RTP transport for audio. It fixes the stream type to Audio, passes the
 * lock and the NACK, RED/FEC, jitter and report settings through, and makes typed frame arrays.
 */
package fm.icelink;

public class AudioRtpTransport extends RtpTransport<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat, AudioFormatCollection> {
    public AudioRtpTransport(Object lockObject, NackConfig nackConfig, RedFecConfig redFecConfig, JitterConfig jitterConfig, boolean disableAutomaticReports) {
        super(lockObject, StreamType.Audio, nackConfig, redFecConfig, jitterConfig, disableAutomaticReports);
    }

    public AudioFrame[] createFormatArray(int length) {
        return new AudioFrame[length];
    }
}
