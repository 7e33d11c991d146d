/*
 * The MediaFormatCollection type bound to video formats.
 */
package fm.icelink;

public class VideoFormatCollection extends MediaFormatCollection<VideoFormat, VideoFormatCollection> {
}
