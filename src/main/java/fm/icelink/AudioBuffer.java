/*
 * Audio media buffer: bytes paired with an AudioFormat, built on MediaBuffer.
 */
package fm.icelink;

public class AudioBuffer extends MediaBuffer<AudioFormat, AudioBuffer> {
    public AudioBuffer(DataBuffer dataBuffer, AudioFormat format) {
        super(dataBuffer, format);
    }
}
