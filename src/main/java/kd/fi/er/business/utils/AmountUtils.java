package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        return currency.getInt("amtprecision");
    }

    /** 按币种（主键的字符串）汇总行上的金额 */
    public static Map<String, BigDecimal> groupByCurrency(List<DynamicObject> rows, String currencyKey, String amountKey) {
        Map<String, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : rows) {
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
            groupByCurrency(row.getDynamicObjectCollection(entryKey), currencyKey, amountKey).forEach((k, v) -> sums.merge(k, v, BigDecimal::add));
        }
        return sums;
    }
}
