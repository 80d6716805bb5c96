/*
 * Null-safe emptiness checks, where null and a zero-length string both count as empty.
 */
package com.prisalor.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
