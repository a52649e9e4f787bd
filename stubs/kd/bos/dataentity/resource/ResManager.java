package kd.bos.dataentity.resource;

/** Stand-in for the host platform: multi-language texts; this stand-in has one language, so the given text is the result. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return String.format(text, args);
    }
}
