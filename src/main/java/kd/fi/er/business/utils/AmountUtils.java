package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.daily.reimburse.AmountObject;

/**
 * 分录金额汇总
 */
public class AmountUtils {

    /** 分录某金额字段之和 */
    public static BigDecimal getEntryAmount(DynamicObjectCollection rows, String amountField) {
        return rows.stream().map(row -> row.getBigDecimal(amountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 按币种（主键）汇总金额 */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection rows, String currencyField, String amountField) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            result.merge(String.valueOf(ErCommonUtils.getPk(row.get(currencyField))), row.getBigDecimal(amountField), BigDecimal::add);
        }
        return result;
    }

    /** 按币种（主键）汇总原币与本位币金额；本位币金额为空时按汇率与换算方式（1 为间接汇率）折算 */
    public static Map<String, AmountObject> groupByCurrencyToObject(String quoteTypeField, DynamicObjectCollection rows, String orgiAmountField,
            String currAmountField, String currencyField, String rateField) {
        Map<String, AmountObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            AmountObject amount = result.computeIfAbsent(String.valueOf(ErCommonUtils.getPk(row.get(currencyField))), k -> new AmountObject());
            BigDecimal orgi = row.getBigDecimal(orgiAmountField);
            BigDecimal curr = row.get(currAmountField) != null ? row.getBigDecimal(currAmountField) : "1".equals(row.getString(quoteTypeField))
                    ? orgi.divide(row.getBigDecimal(rateField), 2, BigDecimal.ROUND_HALF_UP) : orgi.multiply(row.getBigDecimal(rateField));
            amount.setOrgiAmount(amount.getOrgiAmount().add(orgi));
            amount.setCurrAmount(amount.getCurrAmount().add(curr));
        }
        return result;
    }
}
