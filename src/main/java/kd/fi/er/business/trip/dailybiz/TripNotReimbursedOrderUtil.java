package kd.fi.er.business.trip.dailybiz;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 未报销商旅订单
 */
public class TripNotReimbursedOrderUtil {

    /**
     * 差旅报销单行程明细所用订单所属的出差申请下，其余未报销也未用在本单的订单提示；没有时为空串
     */
    public static String getNotUsedOrderWarningStrByOrderNum(DynamicObject tripReimburseBill) {
        Set<String> used = new LinkedHashSet<>();
        for (DynamicObject trip : tripReimburseBill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                if (entry.getString("ordernum") != null && !entry.getString("ordernum").isEmpty()) {
                    used.add(entry.getString("ordernum"));
                }
            }
        }
        Set<String> reqBillNos = new LinkedHashSet<>();
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "oabillnum", new QFilter[]{new QFilter("ordernum", "in", used)})) {
            reqBillNos.add(order.getString("oabillnum"));
        }
        Set<String> notUsed = new LinkedHashSet<>();
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "ordernum", new QFilter[]{new QFilter("oabillnum", "in", reqBillNos),
                new QFilter("ordernum", "not in", used), new QFilter("isreimburse", "!=", true)})) {
            notUsed.add(order.getString("ordernum"));
        }
        return notUsed.isEmpty() ? "" : String.format(ResManager.loadKDString("同一出差申请下还有未报销的商旅订单：%s。",
                "TripNotReimbursedOrderUtil_0", "fi-er-business"), String.join(",", notUsed));
    }
}
