package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: there are no translations here, so the
 * given text is the answer.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
