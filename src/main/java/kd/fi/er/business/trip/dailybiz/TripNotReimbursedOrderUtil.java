/*
 * Produces warnings about travel orders in er_allorderbill, where oabillnum ties an order to a
 * trip request bill number. Two methods start from the order numbers on a trip reimbursement
 * bill's detail rows, and one starts from trip request ids. Each collects numbers in
 * insertion-ordered sets. It returns null when nothing is found, otherwise a localized message
 * listing them.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.LinkedHashSet;
import java.util.List;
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
     * 差旅明细所用订单所属的出差申请单下，其余未报销也未用在本单的订单提示；没有时为 null
     */
    public static String getNotUsedOrderWarningStrByOrderNum(DynamicObject tripReimburseBill) {
        Set<String> used = new LinkedHashSet<>();
        for (DynamicObject trip : tripReimburseBill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                // Blank order numbers are skipped, and the set drops numbers repeated across trip
                // rows.
                if (entry.getString("ordernum") != null && !entry.getString("ordernum").isEmpty()) {
                    used.add(entry.getString("ordernum"));
                }
            }
        }
        Set<String> reqBillNos = new LinkedHashSet<>();
        // Step one maps the orders used on this bill to the request bill numbers they belong to.
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "oabillnum", new QFilter[]{new QFilter("ordernum", "in", used)})) {
            reqBillNos.add(order.getString("oabillnum"));
        }
        Set<String> notUsed = new LinkedHashSet<>();
        // Step two lists the other orders under those requests that are neither on this bill nor
        // marked reimbursed. Example: request R has orders O1, O2 and O3; this bill uses O1 and O3
        // is reimbursed, so the warning names only O2.
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "ordernum", new QFilter[]{new QFilter("oabillnum", "in", reqBillNos),
                new QFilter("ordernum", "not in", used), new QFilter("isreimburse", "!=", true)})) {
            notUsed.add(order.getString("ordernum"));
        }
        return notUsed.isEmpty() ? null : String.format(ResManager.loadKDString("同一出差申请下还有未报销的商旅订单：%s。",
                "TripNotReimbursedOrderUtil_0", "fi-er-business"), String.join(",", notUsed));
    }

    /**
     * 出差申请单下未报销的商旅订单（er_allorderbill 的 oabillnum 为申请单号）提示；没有时为 null
     */
    public static String getNotUsedOrderWarningStrByReq(List<Long> reqBillIds) {
        Set<String> reqBillNos = new LinkedHashSet<>();
        // Ids are turned into bill numbers first because orders refer to requests by number.
        for (DynamicObject req : QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", "in", reqBillIds)})) {
            reqBillNos.add(req.getString("billno"));
        }
        Set<String> notUsed = new LinkedHashSet<>();
        // Every order under the requests that is not marked reimbursed is listed, with no check
        // against any bill's detail rows.
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "ordernum", new QFilter[]{new QFilter("oabillnum", "in", reqBillNos),
                new QFilter("isreimburse", "!=", true)})) {
            notUsed.add(order.getString("ordernum"));
        }
        return notUsed.isEmpty() ? null : String.format(ResManager.loadKDString("关联的出差申请单存在未报销的商旅订单：%s。",
                "TripNotReimbursedOrderUtil_1", "fi-er-business"), String.join(",", notUsed));
    }

    /**
     * 差旅明细所用订单已在其他未废弃的差旅报销单中报销时的提示；没有时为 null
     */
    public static String getOrderExistReim(DynamicObject tripReimburseBill) {
        Set<String> used = new LinkedHashSet<>();
        for (DynamicObject trip : tripReimburseBill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                if (entry.getString("ordernum") != null && !entry.getString("ordernum").isEmpty()) {
                    used.add(entry.getString("ordernum"));
                }
            }
        }
        // With no order numbers there is nothing to compare, so the query is skipped.
        if (used.isEmpty()) {
            return null;
        }
        // Bills in status H are not treated as holding an order.
        QFilter filter = new QFilter("tripentry.entryentity.ordernum", "in", used).and("billstatus", "!=", "H");
        // A bill with no pk yet has nothing to exclude, so the self-exclusion is added only once
        // it has an id.
        if (tripReimburseBill.getPkValue() != null) {
            filter.and("id", "!=", tripReimburseBill.getPkValue());
        }
        Set<String> billNos = new LinkedHashSet<>();
        // A bill with several matching rows appears once, because numbers are kept in a set.
        for (DynamicObject other : QueryServiceHelper.query("er_tripreimbursebill", "billno", new QFilter[]{filter})) {
            billNos.add(other.getString("billno"));
        }
        return billNos.isEmpty() ? null : String.format(ResManager.loadKDString("订单已在差旅报销单%s中报销，不能重复报销。",
                "TripNotReimbursedOrderUtil_2", "fi-er-business"), String.join(",", billNos));
    }
}
