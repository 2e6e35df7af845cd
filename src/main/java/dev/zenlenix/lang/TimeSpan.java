package dev.zenlenix.lang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lengths of time as scripts write them, such as 30s, 10m, 2h, 1d, 1500 ms or 1h 30m. */
public final class TimeSpan {
    private static final String PART =
            "(\\d+(?:\\.\\d+)?)\\s*(ms|milliseconds?|s|seconds?|m|minutes?|h|hours?|d|days?)(?![a-z])";
    private static final Pattern ONE = Pattern.compile(PART);
    private static final Pattern WHOLE = Pattern.compile("\\s*(?:" + PART + "\\s*)+");

    private TimeSpan() {
    }

    /** The length in milliseconds, or -1 when the text is not a length of time. */
    public static long parseMillis(final String text) {
        final String low = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (!WHOLE.matcher(low).matches()) {
            return -1;
        }
        double millis = 0;
        final Matcher part = ONE.matcher(low);
        while (part.find()) {
            millis += Double.parseDouble(part.group(1)) * unit(part.group(2));
        }
        return Math.round(millis);
    }

    private static long unit(final String unit) {
        switch (unit.charAt(0)) {
            case 'd':
                return 86_400_000L;
            case 'h':
                return 3_600_000L;
            case 's':
                return 1_000L;
            default:
                // m, minutes, ms and milliseconds all start with m
                return unit.equals("ms") || unit.startsWith("milli") ? 1L : 60_000L;
        }
    }
}
