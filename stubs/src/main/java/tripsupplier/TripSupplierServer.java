// Stand-in for the travel suppliers' servers: the employees each supplier has opened, kept in the store as
// records of "tripsupplier_user" (supplier, userno, synctime).
package tripsupplier;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class TripSupplierServer {

    /** Opens the employee at the supplier, or refreshes the one it has. */
    public static void syncUser(String supplier, String userNo) {
        DynamicObject user = new DynamicObject(Store.type("tripsupplier_user"));
        user.set("id", supplier + ":" + userNo);
        user.set("supplier", supplier);
        user.set("userno", userNo);
        user.set("synctime", new Date());
        Store.save(user);
    }
}
