/*
 * Runs the daily reimbursement quota check on a bill, under the bill's own entity name.
 */
package kd.fi.er.business.daily.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.reimamountctl.utils.DailyReimQuotaValidate;

/** 报销单的额度校验 */
public class ReimburseAmountHelper {

    public static List<String> doValidate(DynamicObject bill) {
        // An empty extended-entity array is passed, so the check works from the bill alone.
        return DailyReimQuotaValidate.validDailyReimQuota(bill, bill.getDataEntityType().getName(), new ExtendedDataEntity[0]);
    }

    /** 已经过额度控制：被打回（D）的单据在首次提交时已校验过额度 */
    public static boolean isContrl(DynamicObject bill) {
        // Only status D gives true; any other status, including null, gives false.
        return "D".equals(bill.getString("billstatus"));
    }
}
