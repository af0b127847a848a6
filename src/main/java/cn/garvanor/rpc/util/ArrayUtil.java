/*
 * Null-safe check that a byte array has at least one element.
 */
package cn.garvanor.rpc.util;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static boolean isNotEmpty(byte[] array) {
        return (array != null && array.length > 0);
    }
}
