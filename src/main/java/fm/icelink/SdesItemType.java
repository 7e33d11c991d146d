package fm.icelink;

/**
 * SDES item types (RFC 3550 section 6.5).
 */
public class SdesItemType {
    public static int getCanonicalName() {
        return 1;
    }
}
