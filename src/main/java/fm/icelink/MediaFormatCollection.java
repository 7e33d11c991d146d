/*
 * An array list of media formats, typed by itself and by the format type.
 */
package fm.icelink;

import java.util.ArrayList;

public abstract class MediaFormatCollection<TFormat extends MediaFormat<TFormat>, TFormatCollection extends MediaFormatCollection<TFormat, TFormatCollection>> extends ArrayList<TFormat> {
}
