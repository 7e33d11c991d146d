/*
 * The states a transport reports, from New through to Closed.
 */
package fm.icelink;

public enum IceTransportState {
    New, Connecting, Connected, Disconnected, Closed
}
