/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.context;

public class RequestContext {
    /**
     * One context shared by all threads, unlike the platform's per-thread request context.
     */
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100000L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return "local";
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
