/*
 * The two kinds of media a stream can carry.
 */
package fm.icelink;

public enum StreamType {
    Audio, Video
}
