/*
 * The directions a media stream can be set to, including unset.
 */
package fm.icelink;

public enum StreamDirection {
    Unset, Inactive, SendOnly, ReceiveOnly, SendReceive
}
