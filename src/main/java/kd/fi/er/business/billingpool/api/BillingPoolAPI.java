/*
 * Writes each bill's invoice usage back into billing-pool records, one argument at a time. Each
 * record is loaded by its id, the voucher row for the invoice entry is updated or added, the
 * header amounts and flags are overwritten, the used total is recomputed, and the record is saved
 * before the next argument is handled. Arguments with no billing id, or whose record is not found,
 * are skipped.
 */
package kd.fi.er.business.billingpool.api;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

/**
 * 账单池接口
 */
public class BillingPoolAPI {

    /**
     * 单据回写账单池：账单池记录的关联分录（voucherentity，按发票分录）记下单据、操作与使用金额，账单池记录记下抵扣、转出与已用金额合计
     */
    public static void execWriteOff(List<BillingWrtieBackArgs> args) {
        for (BillingWrtieBackArgs arg : args) {
            DynamicObject pool = arg.getBillingid() == null ? null : BusinessDataServiceHelper.loadSingle(arg.getBillingid(), "er_billingpool");
            if (pool == null) {
                continue;
            }
            // The row is matched on relentryid. Comparing with getEntryid unboxes the Long, so a
            // null entry id throws once a record is found. If no row matches, a new row is
            // appended to the collection.
            DynamicObject row = pool.getDynamicObjectCollection("voucherentity").stream()
                    .filter(voucher -> voucher.getLong("relentryid") == arg.getEntryid()).findFirst()
                    .orElseGet(() -> pool.getDynamicObjectCollection("voucherentity").addNew());
            row.set("relbillid", String.valueOf(arg.getTid()));
            row.set("relbills", arg.getBillno());
            row.set("entityid", arg.getEntityType());
            row.set("relentryid", arg.getEntryid());
            row.set("operatetype", arg.getOperateType());
            row.set("usedamount", arg.getPoolreimburseamount());
            pool.set("offsetamount", arg.getOffsetamount());
            pool.set("inoutamount", arg.getInoutamount());
            pool.set("reasonfortransferout", arg.getReasonfortransferout());
            pool.set("nodeductionreason", arg.getNodeductionreason());
            pool.set("ismutilreimburse", arg.isMutilreimburse());
            pool.set("issmallreim", arg.isSmallReimburse());
            // The header total is recomputed from every voucher row, including the one just
            // written. For example, rows holding 100 and 50 give usedamount 150.
            pool.set("usedamount", pool.getDynamicObjectCollection("voucherentity").stream()
                    .map(voucher -> voucher.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            // Each record is saved separately inside the loop, not in one batch at the end.
            SaveServiceHelper.save(new DynamicObject[]{pool});
        }
    }
}
