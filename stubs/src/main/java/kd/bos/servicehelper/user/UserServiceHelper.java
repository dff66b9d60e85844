// Stand-in for the host platform's user service over the stored bos_user records: the department of a user's
// job rows ("entryentity": dpt, ispartjob).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import java.util.HashMap;
import java.util.Map;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The department of the user's main (not part-time) job, or 0. */
    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob")) {
                    return (Long) DynamicObject.refId(job.get("dpt"));
                }
            }
        }
        return 0L;
    }

    /** The user's fields by name; empty for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? new HashMap<>() : new HashMap<>(user.values());
    }

    /** The current user's record with the selected fields. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user", selectProperties);
    }
}
