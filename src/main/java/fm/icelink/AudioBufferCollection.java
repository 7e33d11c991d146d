/*
 * Binds the generic media buffer collection to audio buffers and formats.
 */
package fm.icelink;

public class AudioBufferCollection extends MediaBufferCollection<AudioBuffer, AudioBufferCollection, AudioFormat> {
}
