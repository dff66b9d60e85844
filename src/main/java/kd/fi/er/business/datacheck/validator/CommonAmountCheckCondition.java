package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额通用校验条件：每个公共字段是一条校验，返回错误信息，通过时返回 null
 */
public class CommonAmountCheckCondition {

    /** 表头费用金额等于费用明细金额之和 */
    public Function<DynamicObject, String> expenseAmount = bill -> !bill.containsProperty("expenseentryentity")
            || sum(bill, "expenseentryentity", "expenseamount").compareTo(bill.getBigDecimal("expenseamount")) == 0
            ? null : "费用金额不等于费用明细金额之和。";

    /** 收款信息的收款金额之和等于付款金额 */
    public Function<DynamicObject, String> receiveAmount = bill -> !bill.containsProperty("accountentry")
            || bill.getDynamicObjectCollection("accountentry").isEmpty()
            || sum(bill, "accountentry", "receiveamount").compareTo(bill.getBigDecimal("payamount")) == 0
            ? null : "收款信息的收款金额之和不等于付款金额。";

    /** 核定金额、付款金额不能为负 */
    public Function<DynamicObject, String> notNegative = bill -> bill.getBigDecimal("approveamount").signum() < 0
            || bill.getBigDecimal("payamount").signum() < 0 ? "核定金额和付款金额不能小于0。" : null;

    private static BigDecimal sum(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
