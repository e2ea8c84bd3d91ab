package com.welviro.sdk.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for working with Strings.
 *
 * @see android.text.TextUtils
 */
public class StringUtils {
    /**
     * Returns true when the two Strings are not equal. Two null Strings are considered equal.
     */
    @SuppressWarnings("StringEquality")
    public static boolean notEqual(final String a, final String b) {
        // The reference check runs first so two nulls, or the same instance, count as equal. Past
        // it, a null a means b is non-null. So notEqual(null, null) is false and notEqual(null,
        // "x") is true.
        return (a != b) && (a == null || !a.equals(b));
    }

    /**
     * Returns true if any of the supplied Strings are blank.
     * I.e. any empty, null, or whitespace-only Strings.
     *
     * @param strings A list of Strings
     * @return true when any string is null, empty, or composed of only white-space
     */
    public static boolean isAnyBlank(String... strings) {
        boolean foundBlank = false;
        for (String s : strings) {
            // Whitespace-only text strips to empty, so "  \n" counts as blank. The loop stops at
            // the first blank argument.
            if (s == null || s.length() == 0 || s.replaceAll("\\s", "").length() == 0) {
                foundBlank = true;
                break;
            }
        }

        return foundBlank;
    }

    /**
     * Returns an empty String when the specified String is null.
     */
    public static String nullToEmpty(String input) {
        return input == null ? "" : input;
    }

    /**
     * A case-insensitive version of {@link String#contains(CharSequence)}
     */
    @SuppressLint("DefaultLocale")
    public static boolean containsIgnoreCase(String str, String sub) {
        // Lowercases with the device default locale. Either argument null gives false rather than
        // throwing.
        return (str != null && sub != null) && str.toLowerCase().contains(sub.toLowerCase());
    }

    /**
     * Converts the entries in a Map into a query string format that can be added to a fully-formed URL.
     * i.e. A=B&C=D&E=F
     */
    public static String toQueryString(Map<String, String> parameters) {
        StringBuilder buffy = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            // The '&' is written before every entry but the first, so a single entry yields "A=B".
            // Entries follow the map's iteration order.
            if (i++ != 0) {
                buffy.append('&');
            }
            // Keys are appended as given, and only values pass through URLEncoder. For example, "a
            // b" becomes "a+b", and a null value makes encode throw.
            buffy.append(e.getKey()).append('=');

            try {
                buffy.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // This shouldn't happen, but if it does, it means our hardcoded encoding value is wrong, not that the user screwed up.
                Log.e(StringUtils.class.getName(), "Unsupported encoding", ex);
            }
        }

        return buffy.toString();
    }

    /**
     * @param inputPhoneNumber A phone number in a variety of possible formats
     * @return The phone number in 1-555-555-5555, 555-555-5555 or 555-5555 format, or null when no number is found
     */
    public static String formatPhoneNumber(String inputPhoneNumber) {
        String cleanNumber = null;
        if (inputPhoneNumber != null && inputPhoneNumber.length() != 0) {
            // Whitespace is removed before matching, so "555 123-4567" still matches. Only the
            // seven digits with their dash are required. A leading "1" or "1-" and an area code in
            // parentheses or followed by a dash are optional. For example, "(555)123-4567" gives
            // "555-123-4567".
            final Pattern patt = Pattern.compile(".*?(?:(1-?)?\\(?(\\d{3})[-)])?(\\d{3}-\\d{4}).*");
            final Matcher matcher = patt.matcher(inputPhoneNumber.replaceAll("\\s", ""));
            if (matcher.matches()) {
                String countryCode = matcher.group(1);
                String areaCode = matcher.group(2);
                String numNumber = matcher.group(3);

                StringBuilder cleanBuilder = new StringBuilder();
                if (countryCode != null) {
                    cleanBuilder.append(countryCode);
                    // A bare "1" gets its dash, so "1555-123-4567" and "1-555-123-4567" both come
                    // out as "1-555-123-4567".
                    if (countryCode.length() == 1) {
                        cleanBuilder.append('-');
                    }
                }
                if (areaCode != null) {
                    cleanBuilder.append(areaCode).append('-');
                }
                if (numNumber != null) {
                    cleanBuilder.append(numNumber);
                }
                cleanNumber = cleanBuilder.toString();
            }
        }
        return cleanNumber;
    }

    /**
     * Separator goes only between items, an empty collection returns "", and a null item is
     * appended as "null".
     */
    public static String join(final Collection<String> strItems, String separator) {
        StringBuilder buffy = new StringBuilder();
        int i = 0;
        for (String item : strItems) {
            if (i++ != 0) {
                buffy.append(separator);
            }
            buffy.append(item);
        }

        return buffy.toString();
    }

    public static int parseIntOrZero(String string) {
        int val = 0;

        // Blank input skips parsing. Text that is not an integer, such as "12.5" or "abc", also
        // returns 0.
        if (!StringUtils.isAnyBlank(string)) {
            try {
                val = Integer.parseInt(string);
            } catch (NumberFormatException e) {}
        }

        return val;
    }

    public static double parseDoubleOrZero(String string) {
        double val = 0.0;

        // Blank or unparseable input returns 0.0, while "1e3" parses to 1000.0.
        if (!StringUtils.isAnyBlank(string)) {
            try {
                val = Double.parseDouble(string);
            } catch (NumberFormatException e) {}
        }

        return val;
    }
}
