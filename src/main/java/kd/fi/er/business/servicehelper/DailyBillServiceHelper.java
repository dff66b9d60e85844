/*
 * Tells whether an expense bill uses the new trip-reimbursement format by checking that its
 * billkind string is "1".
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用单据服务
 */
public class DailyBillServiceHelper {

    /** 新版差旅报销单：单据格式（billkind）为 1，行程信息录在差旅明细上 */
    public static boolean isNewTripReim(DynamicObject bill) {
        return "1".equals(bill.getString("billkind"));
    }
}
