// Stand-in for the host platform (kd.bos): localized texts; the given text is the text (the
// callers format it themselves).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String projectId, Object... args) {
        return text;
    }
}
