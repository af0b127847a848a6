/*
 * Treats null and zero-length strings as blank; whitespace counts as content.
 */
package cn.garvanor.rpc.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotBlank(String str) {
        return !(str == null || str.length() == 0);
    }
}
