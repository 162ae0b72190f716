/*
 * Normalizes a path typed by a user: null becomes empty, surrounding whitespace is trimmed, and
 * one matching pair of double or single quotes is removed, with the inside trimmed again.
 */
package com.pelsatec.util.path;

public final class PathInputSanitizer {
    private PathInputSanitizer() {}

    public static String sanitize(String rawPathStr) {
        if (rawPathStr == null) {
            return "";
        }

        String s = rawPathStr.trim();

        // Requiring at least two characters leaves a lone quote unchanged. A single '"' stays as
        // it is, while '""' becomes empty.
        if (s.length() >= 2) {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);

            boolean wrappedInQuotes = first == '"' && last == '"';
            boolean wrappedInSingleQuotes = first == '\'' && last == '\'';

            if (wrappedInQuotes || wrappedInSingleQuotes) {
                s = s.substring(1, s.length() - 1).trim();
            }
        }

        return s;
    }
}
