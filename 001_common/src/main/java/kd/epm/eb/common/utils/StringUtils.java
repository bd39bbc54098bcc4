/*
 * Emptiness checks for text in which null and zero length both count as empty and whitespace does
 * not.
 */
package kd.epm.eb.common.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
