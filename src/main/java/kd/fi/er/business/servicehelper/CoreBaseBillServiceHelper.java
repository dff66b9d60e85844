package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据基础服务
 */
public class CoreBaseBillServiceHelper {

    /** 按付款日期算还款日期：借款期限（申请日期到原还款日期的天数）自付款日期（未付则今天）起算 */
    public static Date computeRepaymentDate(DynamicObject bill) {
        Date bizdate = bill.getDate("bizdate");
        Date repaymentdate = bill.getDate("repaymentdate");
        Date payDate = bill.getDate("head_paydate") != null ? bill.getDate("head_paydate") : new Date();
        if (bizdate == null || repaymentdate == null) {
            return repaymentdate;
        }
        return new Date(payDate.getTime() + TimeUnit.DAYS.toMillis(TimeUnit.MILLISECONDS.toDays(repaymentdate.getTime() - bizdate.getTime())));
    }
}
