/*
 * Audio media frame built around one AudioBuffer, on top of MediaFrame.
 */
package fm.icelink;

public class AudioFrame extends MediaFrame<AudioBuffer, AudioBufferCollection, AudioFormat, AudioFrame> {
    public AudioFrame(AudioBuffer buffer) {
        super(buffer);
    }
}
