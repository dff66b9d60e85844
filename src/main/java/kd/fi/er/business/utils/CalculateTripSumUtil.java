/*
 * Totals the expense rows under every trip of a trip reimbursement bill into four header amounts,
 * chosen by the expense item attribute. Each call overwrites those header fields.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * 差旅报销单金额汇总
 */
public class CalculateTripSumUtil {

    /**
     * 按费用项目属性汇总差旅明细金额到单据头：交通、住宿、补助、其他；amountKey 为空时取本位币金额 entryamount
     */
    public static void calculate(DynamicObject bill, String amountKey) {
        String key = amountKey == null ? "entryamount" : amountKey;
        BigDecimal vehicle = BigDecimal.ZERO;
        BigDecimal accommodation = BigDecimal.ZERO;
        BigDecimal allowance = BigDecimal.ZERO;
        BigDecimal other = BigDecimal.ZERO;
        // Every row in every trip lands in exactly one bucket, so the four totals add up to the
        // sum of all rows.
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entry : trip.getDynamicObjectCollection("entryentity")) {
                BigDecimal amount = entry.getBigDecimal(key);
                Object attribute = entry.get("expenseitem.attribute");
                // The order of the tests decides the bucket: the vehicle list first, then
                // accommodation, then the subsidy list. Anything matching none of them counts as
                // other.
                if (ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(attribute)) {
                    vehicle = vehicle.add(amount);
                } else if (ErTripExpenseItemConstant.Attribute.Accommodation.getValue().equals(attribute)) {
                    accommodation = accommodation.add(amount);
                } else if (ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(attribute)) {
                    allowance = allowance.add(amount);
                } else {
                    other = other.add(amount);
                }
            }
        }
        // Totals are set even when they are zero, so a bill without rows resets all four.
        bill.set("tripvehicleamount", vehicle);
        bill.set("tripaccommodationamt", accommodation);
        bill.set("tripallowanceamount", allowance);
        bill.set("tripotheramount", other);
    }
}
