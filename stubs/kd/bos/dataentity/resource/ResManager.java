/*
 * Stand-in for the host platform's resource manager: with no translations installed, the
 * default text is the text, with any arguments formatted into it.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
