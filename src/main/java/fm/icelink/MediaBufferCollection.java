/*
 * An array list of media buffers, typed by itself and by the buffer and format types.
 */
package fm.icelink;

import java.util.ArrayList;

public abstract class MediaBufferCollection<TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>> extends ArrayList<TBuffer> {
}
