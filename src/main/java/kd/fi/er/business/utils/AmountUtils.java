/*
 * Totals bill entry amounts per currency and reads a currency's amount precision. Results are
 * keyed by the currency primary key as text. The three-argument list overload reads that key
 * through a dotted .id path, while the collection overloads read it through ErCommonUtils.getPk.
 * groupByCurrencyToObject also derives a missing local-currency amount from the rate.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.LinkedHashMap;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.daily.reimburse.AmountObject;

/**
 * 金额处理
 */
public class AmountUtils {

    /**
     * 币种的金额精度（amtprecision）
     */
    public static int getCurrencyPrecision(String currencyNumber) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{new QFilter("number", "=", currencyNumber)});
        // currencyNumber is expected to match a bd_currency record.
        return currency.getInt("amtprecision");
    }

    /** 按币种（主键的字符串）汇总行上的金额 */
    public static Map<String, BigDecimal> groupByCurrency(List<DynamicObject> rows, String currencyKey, String amountKey) {
        // This uses a HashMap, so the result order is not defined, unlike the collection-based
        // overloads.
        Map<String, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : rows) {
            // Appending .id reads the base-data field's primary key; rows without one are skipped.
            Object currency = row.get(currencyKey + ".id");
            if (currency != null) {
                sums.merge(String.valueOf(currency), row.getBigDecimal(amountKey), BigDecimal::add);
            }
        }
        return sums;
    }

    /** 按币种汇总各行下级分录（entryKey）的金额 */
    public static Map<String, BigDecimal> groupByCurrency(List<DynamicObject> rows, String entryKey, String currencyKey, String amountKey) {
        Map<String, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : rows) {
            // The argument's static type is DynamicObjectCollection, so Java picks the more
            // specific collection overload. That overload reads currencyKey through getPk instead
            // of appending .id, and each row's totals are then merged into one map.
            groupByCurrency(row.getDynamicObjectCollection(entryKey), currencyKey, amountKey).forEach((k, v) -> sums.merge(k, v, BigDecimal::add));
        }
        return sums;
    }

    /** 分录某金额字段之和 */
    public static BigDecimal getEntryAmount(DynamicObjectCollection rows, String amountField) {
        return rows.stream().map(row -> row.getBigDecimal(amountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 按币种（主键）汇总金额 */
    public static Map<String, BigDecimal> groupByCurrency(DynamicObjectCollection rows, String currencyField, String amountField) {
        // LinkedHashMap keeps the currencies in first-seen row order.
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            // row.get returns Object, so getPk(Object) is chosen and resolves the key through
            // DynamicObject.refId.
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
            // A stored local amount wins, even when it is zero. Otherwise quote type 1 divides by
            // the rate, rounded half-up to 2 places, and any other type multiplies without
            // rounding. Example: an original amount of 100 at rate 8 gives 12.50 under type 1 and
            // 800 otherwise.
            BigDecimal curr = row.get(currAmountField) != null ? row.getBigDecimal(currAmountField) : "1".equals(row.getString(quoteTypeField))
                    ? orgi.divide(row.getBigDecimal(rateField), 2, BigDecimal.ROUND_HALF_UP) : orgi.multiply(row.getBigDecimal(rateField));
            amount.setOrgiAmount(amount.getOrgiAmount().add(orgi));
            amount.setCurrAmount(amount.getCurrAmount().add(curr));
        }
        return result;
    }
}
