/*
 * Runs trip reimbursement bills through the same row-by-row quota check as daily reimbursement
 * bills and returns its messages.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/** 差旅报销单的额度校验：差旅费用行按出差人或额度控制部门校验 */
public class TripReimQuotaValidate {

    public static List<String> validTripReimQuota(DynamicObject bill, ExtendedDataEntity[] dataEntities) {
        return DailyReimQuotaValidate.validQuota(bill, dataEntities);
    }
}
