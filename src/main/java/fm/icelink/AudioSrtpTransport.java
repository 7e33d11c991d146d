/*
 * Specializes the SRTP transport for audio. createFrame wraps a DataBuffer and its format in an
 * AudioBuffer inside an AudioFrame.
 */
package fm.icelink;

public class AudioSrtpTransport extends SrtpTransport<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat, AudioFormatCollection> {
    public AudioSrtpTransport(Object lockObject, IceTransport rtpTransport) {
        super(lockObject, rtpTransport);
    }

    protected AudioFrame createFrame(DataBuffer dataBuffer, AudioFormat format) {
        return new AudioFrame(new AudioBuffer(dataBuffer, format));
    }
}
