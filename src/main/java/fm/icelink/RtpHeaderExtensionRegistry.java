package fm.icelink;

/**
 * Maps RTP header extension ids (1-14) to the URIs of the extensions they stand for.
 */
public class RtpHeaderExtensionRegistry {
    private static String __absSendTimeUri = "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time";

    private String[] __uris = new String[15];

    public static String getAbsSendTimeUri() {
        return __absSendTimeUri;
    }

    public void register(int id, String uri) {
        __uris[id] = uri;
    }

    /**
     * Returns the id registered for the URI, or -1 when none.
     */
    public int getId(String uri) {
        for (int id = 1; id < __uris.length; id++) {
            if (Global.equals(__uris[id], uri)) {
                return id;
            }
        }
        return -1;
    }
}
