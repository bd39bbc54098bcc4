/*
 * Converts a value to a Long by passing it on to IDUtils.toLong.
 */
package kd.epm.eb.common.utils;

public class ConvertUtils {

    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }
}
