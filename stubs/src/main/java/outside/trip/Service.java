// Stand-in for the travel suppliers (an outside server). Its state is in the store: "trip_supplier_user" (server, user)
// are the travellers each supplier has an account for, "trip_supplier_bill" (server, formid, billno, applier, synctype)
// the bills it was sent, "trip_supplier_order" (server, billno, ordernum) the orders booked against a bill.
package outside.trip;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class Service {

    /** Takes a pushed bill and keeps it; refuses it, with the reason, when the traveller has no account there. */
    public static String receive(String server, String formId, String billno, Long applier, String syncType) {
        if (Store.find("trip_supplier_user", new QFilter("server", "=", server), new QFilter("user", "=", applier)).isEmpty()) {
            return "traveller " + applier + " has no account at " + server;
        }
        List<DynamicObject> sent = Store.find("trip_supplier_bill", new QFilter("server", "=", server), new QFilter("billno", "=", billno));
        DynamicObject bill = sent.isEmpty() ? new DynamicObject(Store.type("trip_supplier_bill")) : sent.get(0);
        bill.set("server", server);
        bill.set("formid", formId);
        bill.set("billno", billno);
        bill.set("applier", applier);
        bill.set("synctype", syncType);
        Store.save(bill);
        return null;
    }

    /** An interface call. "T_UnauditMettOrEntertain" withdraws a bill that has no orders booked against it. */
    public static Object call(String server, String formId, String method, Map<String, Object> params) {
        if (!"T_UnauditMettOrEntertain".equals(method)) {
            throw new IllegalArgumentException("no interface " + method + " at " + server);
        }
        QFilter[] ofBill = {new QFilter("server", "=", server), new QFilter("billno", "=", params.get("billno"))};
        Map<String, Object> answer = new HashMap<>();
        boolean booked = !Store.find("trip_supplier_order", ofBill).isEmpty();
        answer.put("success", !booked);
        if (booked) {
            answer.put("message", "orders are booked against " + params.get("billno"));
        } else {
            Store.delete("trip_supplier_bill", Store.find("trip_supplier_bill", ofBill).stream().map(DynamicObject::getPkValue).toArray());
        }
        return Collections.singletonList(answer);
    }
}
