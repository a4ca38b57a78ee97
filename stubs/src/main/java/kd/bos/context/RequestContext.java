// Stand-in for the host platform (kd.bos): the request context; the current user id comes from
// the system property kd.user.id (default 1).
package kd.bos.context;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId().trim());
    }
}
