package dev.zenlenix.lang;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** How script values are read as numbers, shown as text and taken as lists. */
public final class Values {
    /** A plain decimal number: an optional sign, digits, and an optional fraction. */
    private static final Pattern PLAIN = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    private Values() {
    }

    /** The number a plain decimal text stands for, or null when the text is not one. */
    public static Double numberOrNull(final String text) {
        return text != null && PLAIN.matcher(text).matches() ? Double.valueOf(text) : null;
    }

    /** A plain number, or one with a k, m or b suffix for thousand, million or billion; else null. */
    public static Double amount(final String text) {
        final Double plain = numberOrNull(text);
        if (plain != null || text == null || text.length() < 2) {
            return plain;
        }
        final Double number = numberOrNull(text.substring(0, text.length() - 1));
        if (number == null) {
            return null;
        }
        switch (text.substring(text.length() - 1).toLowerCase(Locale.ROOT)) {
            case "k":
                return number * 1_000;
            case "m":
                return number * 1_000_000;
            case "b":
                return number * 1_000_000_000;
            default:
                return null;
        }
    }

    /** A value as a script shows it: a whole number without ".0", null as "", others as their text. */
    public static String str(final Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            final double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(value);
    }

    /** A list as it is, an array or collection as a list, null as an empty list, else a one-item list. */
    public static List<?> toList(final Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof List) {
            return (List<?>) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            final List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }
}
