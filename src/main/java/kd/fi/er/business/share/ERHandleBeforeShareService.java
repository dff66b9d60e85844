/*
 * Turns the allocation rule rows under each expense entry into allocation detail rows. It either
 * only returns them or also replaces the bill's sharedetailentry with them.
 */
package kd.fi.er.business.share;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 前分摊：按费用明细的分摊规则行生成分摊明细
 */
public class ERHandleBeforeShareService {

    /**
     * 启用前分摊的单据，每条费用明细的每个分摊规则行生成一行分摊明细（比例方式按核定金额乘比例，金额方式取分摊金额）；
     * onlyGet 为 false 时分摊明细写回单据并标记已分摊。返回生成的分摊明细。
     */
    public static DynamicObjectCollection buildAndGetDoneEntrys(DynamicObject bill, boolean onlyGet) {
        // The rows are built in a detached collection of the detail row type, so an onlyGet call
        // leaves the bill untouched.
        DynamicObjectCollection doneEntrys = new DynamicObjectCollection(
                bill.getDynamicObjectCollection("sharedetailentry").getDynamicObjectType(), null);
        // A bill without before-allocation gets an empty result and stays unchanged, even when
        // onlyGet is false.
        if (!bill.getBoolean("isbeforeshare")) {
            return doneEntrys;
        }
        // Any sharemethod other than "rate" (ignoring case) takes the fixed-amount path.
        boolean byRate = "rate".equalsIgnoreCase(bill.getString("sharemethod"));
        for (DynamicObject expEntry : bill.getDynamicObjectCollection("expenseentryentity")) {
            for (DynamicObject rule : expEntry.getDynamicObjectCollection("expenseentryentity_rule")) {
                DynamicObject done = doneEntrys.addNew();
                done.set("expenseitem", expEntry.get("expenseitem"));
                done.set("srcentryid", expEntry.getPkValue());
                done.set("costcompany", rule.get("entrycostcompany_orgrule"));
                done.set("costdept", rule.get("entrycostdept_orgrule"));
                done.set("sharemonth", rule.get("entrymonth_monthrule"));
                done.set("sharerate", rule.get("sharerate_comrule"));
                // Rate mode treats the rate as a percentage. An approved 1000.00 at a rate of 30
                // gives 1000.00 × 30 / 100 = 300.00, rounded half-up to two places.
                done.set("shareamount", byRate
                        ? expEntry.getBigDecimal("expeapproveamount").multiply(rule.getBigDecimal("sharerate_comrule"))
                                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                        : rule.getBigDecimal("shareappamount_comrule"));
            }
        }
        if (!onlyGet) {
            DynamicObjectCollection shareDetail = bill.getDynamicObjectCollection("sharedetailentry");
            // Old detail rows are cleared first so that repeated calls do not pile up rows.
            shareDetail.clear();
            doneEntrys.forEach(done -> {
                DynamicObject row = shareDetail.addNew();
                // Each property value is copied by name from the built row into a new bill row.
                done.values().forEach(row::set);
            });
            // isshared becomes true only when at least one detail row was produced.
            bill.set("isshared", !doneEntrys.isEmpty());
        }
        return doneEntrys;
    }
}
