package fm.icelink;

import java.util.Date;

/**
 * NTP timestamps: seconds since 1900 in the high 32 bits, the fraction in the low 32.
 */
public class NetworkTimeProtocol {
    // Milliseconds from 1900-01-01 to 1970-01-01.
    private static long __epochOffsetMs = 2208988800000L;

    public static long dateTimeToNtp(Date date) {
        long ms = date.getTime() + __epochOffsetMs;
        return ((ms / 1000) << 32) | (((ms % 1000) << 32) / 1000);
    }

    /**
     * The middle 32 bits: 16 bits of seconds, 16 bits of fraction.
     */
    public static long dateTimeToCompactNtp(Date date) {
        return (dateTimeToNtp(date) >>> 16) & 0xFFFFFFFFL;
    }

    /**
     * The seconds wrap every 65536 s, so the date lies within the 18 hours starting at the
     * current wrap, and two compact values subtract as the times they stand for.
     */
    public static Date compactNtpToDateTime(long compactNtp) {
        long ms = ((compactNtp >>> 16) * 1000) + (((compactNtp & 0xFFFF) * 1000) >> 16);
        return new Date(ms - __epochOffsetMs);
    }
}
