/*
 * Holds the CNAME given at construction; with no setter, it stays fixed for the object's life.
 */
package fm.icelink;

public class RtpParameters {
    private String _canonicalName;

    public RtpParameters(String canonicalName) {
        _canonicalName = canonicalName;
    }

    /**
     * The RTCP CNAME.
     */
    public String getCanonicalName() {
        return _canonicalName;
    }
}
