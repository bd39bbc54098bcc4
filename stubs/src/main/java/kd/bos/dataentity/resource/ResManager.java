package kd.bos.dataentity.resource;

/**
 * Stand-in of the host's resource manager: gives back the text it is handed, in one language.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** Puts the arguments in place of %1, %2, ... */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = args.length; i > 0; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
