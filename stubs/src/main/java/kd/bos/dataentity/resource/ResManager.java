// Stand-in of the host platform: resource texts; here the given text, formatted with the args if any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
