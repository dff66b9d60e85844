/*
 * Template for write-off entries: subclasses name the entry and three of its fields, and
 * getAllFiedName collects them.
 */
package kd.fi.er.common.field.writeoffmoney;

import java.util.Arrays;
import java.util.List;

/**
 * 冲借款分录的字段：分录标识及其借款币种、冲销金额（原币、本位币）字段
 */
public abstract class WriteOffFields {

    public abstract String getEntryName();

    public abstract String getLoanCurrency();

    public abstract String getWriteOffAmount();

    public abstract String getWriteOffCurrAmount();

    /** 冲借款分录要加载的全部字段 */
    public List<String> getAllFiedName() {
        // The order is fixed: entry key, loan currency, amount, then local-currency amount.
        return Arrays.asList(getEntryName(), getLoanCurrency(), getWriteOffAmount(), getWriteOffCurrAmount());
    }
}
