package cz.winstrom.net.brotherdiscovery;

import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's formatting of durations and byte counts for the monitoring pages.
 */
public final class DisplayTool {

    private DisplayTool() {
    }

    /**
     * Whole seconds from one date to the other, like {@code 1d 2h 3m 4s}; leading zero units are
     * left out, and a negative or zero span is {@code 0s}.
     */
    public static String formatDifference(Date from, Date to) {
        long seconds = Math.max(0, (to.getTime() - from.getTime()) / 1000);
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (buf.length() > 0 || values[i] != 0 || i == values.length - 1) {
                buf.append(buf.length() > 0 ? " " : "").append(values[i]).append(units[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Like {@code 1.5 kB} (si: steps of 1000, kB, MB, ...) or {@code 1.5 KiB} (steps of 1024, KiB,
     * MiB, ...); below one step like {@code 123 B}.
     */
    public static String formatBytes(long bytes, boolean si) {
        int step = si ? 1000 : 1024;
        if (bytes < step) {
            return bytes + " B";
        }
        double value = bytes;
        int exp = 0;
        while (value >= step - 0.05 && exp < 6) {
            value /= step;
            exp++;
        }
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ROOT, "%.1f %sB", value, prefix);
    }
}
