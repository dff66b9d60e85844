package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对公单据公共计算
 */
public class PublicBillUtil {

    /** 重算未付金额：费用报销单、对公报销单为付现金额减已付金额，其他单据为核定金额减已付金额 */
    public static void calNonpayAmount(DynamicObject bill) {
        if (bill.getDataEntityType().getProperties().containsKey("payedamount")) {
            bill.set("notpayamount", bill.getBigDecimal("payamount").subtract(bill.getBigDecimal("payedamount")));
        } else {
            bill.set("notpayamount", bill.getBigDecimal("approveamount").subtract(bill.getBigDecimal("payamount")));
        }
    }

    /** 预付单的退款金额：引用它的还款单还款明细的还款金额之和 */
    public static void calPreContractRefundMoney(DynamicObject prepayBill) {
        BigDecimal refund = QueryServiceHelper.query("er_repaymentbill", "repaymententry.repayamount repayamount",
                new QFilter[]{new QFilter("repaymententry.sourcebillid", "=", prepayBill.getPkValue())}).stream()
                .map(row -> row.getBigDecimal("repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        prepayBill.set("refundamount", refund);
    }

    /** 比较两金额，相差不超过尾差时视为相等 */
    public static int compareWithTail(BigDecimal amount, BigDecimal other, BigDecimal tail) {
        return amount.subtract(other).abs().compareTo(tail) <= 0 ? 0 : amount.compareTo(other);
    }
}
