/*
 * Totals one decimal field across entry rows.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 金额换算与汇总
 */
public class AmountChangeUtil {

    /** 分录某金额字段之和，空值计 0 */
    public static BigDecimal sumAmountBy(DynamicObjectCollection rows, String field) {
        // An empty collection, or one holding only null amounts, yields BigDecimal.ZERO.
        return rows.stream().map(row -> row.getBigDecimal(field)).filter(amount -> amount != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
