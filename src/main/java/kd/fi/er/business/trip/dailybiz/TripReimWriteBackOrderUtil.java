/*
 * Writes a trip reimbursement bill's status onto every er_allorderbill order linked to it. It
 * loads only the reimbursestatus field and saves all the orders in one batch.
 */
package kd.fi.er.business.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 差旅报销单状态反写到订单
 */
public class TripReimWriteBackOrderUtil {

    /** 差旅报销单关联的订单（er_allorderbill.reimbursebillid）记下报销状态 */
    public static void reimburseStatus(String formid, Long billId, String status) {
        // Other form ids return at once, so callers may pass any bill.
        if (!ErEntityTypeUtils.isTripReimburseBill(formid)) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("er_allorderbill", "reimbursestatus",
                new QFilter[]{new QFilter("reimbursebillid", "=", billId)});
        for (DynamicObject order : orders) {
            order.set("reimbursestatus", status);
        }
        // The save runs even when no order matched; the array is then empty.
        SaveServiceHelper.save(orders);
    }
}
