package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * 分录某金额字段之和
     */
    public static BigDecimal getEntryAmount(DynamicObjectCollection entry, String field) {
        return entry.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
