// Stand-in for the host platform's resource manager: a text is returned as written, formatted with its arguments if any.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // The resourceId and project are ignored here; the host looks the text up by them.
        return args.length == 0 ? text : String.format(text, args);
    }
}
