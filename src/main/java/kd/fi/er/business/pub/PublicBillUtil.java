package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对公单据公共计算
 */
public class PublicBillUtil {

    /** 预付单的退款金额：引用它的还款单还款明细的还款金额之和 */
    public static void calPreContractRefundMoney(DynamicObject prepayBill) {
        BigDecimal refund = QueryServiceHelper.query("er_repaymentbill", "repaymententry.repayamount repayamount",
                new QFilter[]{new QFilter("repaymententry.sourcebillid", "=", prepayBill.getPkValue())}).stream()
                .map(row -> row.getBigDecimal("repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        prepayBill.set("refundamount", refund);
    }
}
