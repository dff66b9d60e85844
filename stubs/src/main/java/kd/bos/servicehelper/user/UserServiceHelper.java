// Stand-in for the host platform's user service: reads the stored bos_user records.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class UserServiceHelper {

    /** The user's fields by name; empty for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? new HashMap<>() : new HashMap<>(user.values());
    }
}
