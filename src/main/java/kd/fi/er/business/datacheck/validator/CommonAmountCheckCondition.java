/*
 * Amount checks for four expense bill types, each exposed as a function that returns a message on
 * failure and null on success. The field table maps a bill's entity name to its header amount,
 * payment amount, detail entry path and detail amount field. Every check looks its fields up
 * there, then sums entry rows or compares signs.
 */
package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额通用校验条件：每个公共字段是一条校验，返回错误信息，通过时返回 null
 */
public class CommonAmountCheckCondition {

    /** 各单据的表头金额、付款金额、费用明细分录（"分录.子分录"）、明细金额字段 */
    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        // Index order matters: 0 is the header amount, 1 the payment amount, 2 the entry path
        // (optionally entry.subentry), and 3 the amount field inside that entry.
        FIELDS.put("er_dailyreimbursebill", new String[]{"reimburseamount", "payamount", "expenseentryentity", "currexpenseamount"});
        FIELDS.put("er_publicreimbursebill", new String[]{"reimburseamount", "payamount", "expenseentryentity", "currexpenseamount"});
        FIELDS.put("er_tripreimbursebill", new String[]{"amount", "encashamount", "tripentry.entryentity", "entryamount"});
        FIELDS.put("er_tripreqbill", new String[]{"amount", "approveamount", "tripentry", "tripamount"});
    }

    /** 表头费用金额等于费用明细金额之和 */
    public Function<DynamicObject, String> expenseAmount = bill -> {
        String[] fields = fields(bill);
        // A bill whose first path segment is not a property passes. compareTo ignores scale, so
        // 180.00 and 180 count as equal.
        return !bill.containsProperty(fields[2].split("\\.")[0])
                || sum(bill, fields[2], fields[3]).compareTo(bill.getBigDecimal(fields[0])) == 0
                ? null : "费用金额不等于费用明细金额之和。";
    };

    /** 收款信息的收款金额之和等于付款金额 */
    public Function<DynamicObject, String> receiveAmount = bill -> !bill.containsProperty("accountentry")
            || bill.getDynamicObjectCollection("accountentry").isEmpty()
            || sum(bill, "accountentry", "receiveamount").compareTo(bill.getBigDecimal(fields(bill)[1])) == 0
            ? null : "收款信息的收款金额之和不等于付款金额。";

    /** 核定金额、付款金额不能为负 */
    public Function<DynamicObject, String> notNegative = bill -> bill.getBigDecimal("approveamount").signum() < 0
            || bill.getBigDecimal(fields(bill)[1]).signum() < 0 ? "核定金额和付款金额不能小于0。" : null;

    private static String[] fields(DynamicObject bill) {
        return FIELDS.get(bill.getDataEntityType().getName());
    }

    private static BigDecimal sum(DynamicObject bill, String entry, String field) {
        String[] path = entry.split("\\.");
        Stream<DynamicObject> rows = bill.getDynamicObjectCollection(path[0]).stream();
        // A one-segment path sums the entry rows directly, and a two-segment path sums every
        // sub-row of every row. For example, trip rows holding 100+50 and 30 give 180. Empty
        // collections give zero.
        return (path.length == 1 ? rows : rows.flatMap(row -> row.getDynamicObjectCollection(path[1]).stream()))
                .map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
