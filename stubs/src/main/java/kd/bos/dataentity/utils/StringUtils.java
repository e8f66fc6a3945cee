// Stand-in of the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().isBlank();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static String substringBeforeLast(String text, String separator) {
        int at = text.lastIndexOf(separator);
        return at < 0 ? text : text.substring(0, at);
    }
}
