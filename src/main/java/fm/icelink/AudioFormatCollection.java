/*
 * Binds the generic media format collection to audio formats.
 */
package fm.icelink;

public class AudioFormatCollection extends MediaFormatCollection<AudioFormat, AudioFormatCollection> {
}
