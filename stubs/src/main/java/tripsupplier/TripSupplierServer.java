// Stand-in for the travel suppliers' servers, kept in the store: employees opened ("tripsupplier_user"), bills received ("tripsupplier_bill"), orders booked ("tripsupplier_order").
package tripsupplier;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/** Their fields: user (supplier, userno, synctime), bill (supplier, formid, billno, userno, synctype), order (supplier, billno, ordernum). */
public class TripSupplierServer {

    /** An interface call. "T_UnauditMettOrEntertain" withdraws a bill that has no orders booked against it. */
    public static Object call(String supplier, String formId, String method, Map<String, Object> params) {
        if (!"T_UnauditMettOrEntertain".equals(method)) {
            throw new IllegalArgumentException("no interface " + method + " at " + supplier);
        }
        QFilter[] ofBill = {new QFilter("supplier", "=", supplier), new QFilter("billno", "=", params.get("billno"))};
        Map<String, Object> answer = new HashMap<>();
        boolean booked = !Store.find("tripsupplier_order", ofBill).isEmpty();
        answer.put("success", !booked);
        if (booked) {
            answer.put("message", "orders are booked against " + params.get("billno"));
        } else {
            Store.delete("tripsupplier_bill", Store.find("tripsupplier_bill", ofBill).stream().map(DynamicObject::getPkValue).toArray());
        }
        return Collections.singletonList(answer);
    }

    /** Takes a pushed bill and keeps it; refuses it, with the reason, when the traveller is not opened there. */
    public static String receive(String supplier, String formId, String billno, String userNo, String syncType) {
        if (Store.find("tripsupplier_user", new QFilter("supplier", "=", supplier), new QFilter("userno", "=", userNo)).isEmpty()) {
            return "traveller " + userNo + " is not opened at " + supplier;
        }
        List<DynamicObject> sent = Store.find("tripsupplier_bill", new QFilter("supplier", "=", supplier), new QFilter("billno", "=", billno));
        DynamicObject bill = sent.isEmpty() ? new DynamicObject(Store.type("tripsupplier_bill")) : sent.get(0);
        bill.set("supplier", supplier);
        bill.set("formid", formId);
        bill.set("billno", billno);
        bill.set("userno", userNo);
        bill.set("synctype", syncType);
        Store.save(bill);
        return null;
    }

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
