// Stand-in of the host platform: the one process-wide current user and org.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current;
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }
    public static RequestContext get() { return current; }
    public static void set(long userId, long orgId) { current = new RequestContext(userId, orgId); }
    public String getUserId() { return String.valueOf(userId); }
    public long getOrgId() { return orgId; }
}
