// Stand-in for the host platform's request context: the current user and org (and the user's client and IP),
// set by the example or a test.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    /**
     * One context is shared by every thread here; the host keeps one per thread.
     */
    private static RequestContext current = new RequestContext();

    private String client;
    private long currUserId;
    private String loginIP;
    private long orgId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The id of the current request, which the logs it writes carry. */
    public String getTraceId() {
        return traceId;
    }

    /** The current user's name, from the stored bos_user record. */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.orm.Store.load("bos_user", currUserId);
        return user == null ? null : user.getString("name");
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
