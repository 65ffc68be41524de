package cz.winstrom.util;

import java.util.Locale;

/**
 * Stand-in for the maker's operating system checks, read from the {@code os.name} and
 * {@code os.version} system properties.
 */
public final class WSOSUtil {

    private WSOSUtil() {
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /**
     * True on Mac OS X 10.5 (Leopard) or later.
     */
    public static boolean isLeopard() {
        if (!isMac()) {
            return false;
        }
        String[] parts = System.getProperty("os.version", "").split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
            return major > 10 || (major == 10 && minor >= 5);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
