/*
 * Rebuilds a trip-request bill's multi-select person fields from the travelers on its trip rows.
 * Persons are keyed by the id ErCommonUtils.getPk takes from fbasedataid and kept in a
 * LinkedHashMap, so each person appears once, in first-seen order, before
 * BillRelateUtils.generateMultiPropValue builds the value that is written back.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 出差申请单：出差人汇总
 */
public class TripReqBillUtil {

    /** 多人出差：各行程出差人去重 */
    public static void setMultiTravelers(DynamicObject bill, DynamicObjectCollection trips) {
        Map<Long, DynamicObject> users = new LinkedHashMap<>();
        addTravelers(users, trips);
        bill.set("multitravelers", BillRelateUtils.generateMultiPropValue(bill, null, "multitravelers",
                users.values().toArray(new DynamicObject[0])));
    }

    /** 干系人：原有干系人加上各行程出差人，去重 */
    public static void synProjectOwer(DynamicObject bill, DynamicObjectCollection trips) {
        Map<Long, DynamicObject> users = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("projectower")) {
            // Existing owners go in first, so they stay ahead of travelers; e.g. owners [A] with
            // travelers [B, A, C] gives [A, B, C].
            users.put(ErCommonUtils.getPk(row.get("fbasedataid")), row.getDynamicObject("fbasedataid"));
        }
        addTravelers(users, trips);
        bill.set("projectower", BillRelateUtils.generateMultiPropValue(bill, null, "projectower",
                users.values().toArray(new DynamicObject[0])));
    }

    private static void addTravelers(Map<Long, DynamicObject> users, DynamicObjectCollection trips) {
        for (DynamicObject trip : trips) {
            for (DynamicObject row : trip.getDynamicObjectCollection("travelers")) {
                // putIfAbsent keeps the first row seen for an id.
                users.putIfAbsent(ErCommonUtils.getPk(row.get("fbasedataid")), row.getDynamicObject("fbasedataid"));
            }
        }
    }
}
