// Stand-in for the host platform's request context: the current user and org, set by the example or a test.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The name of the current user's bos_user record. */
    public String getUserName() {
        DynamicObject user = Store.load("bos_user", currUserId);
        return user == null ? null : user.getString("name");
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
