/*
 * The MediaBufferCollection type bound to video buffers and formats.
 */
package fm.icelink;

public class VideoBufferCollection extends MediaBufferCollection<VideoBuffer, VideoBufferCollection, VideoFormat> {
}
