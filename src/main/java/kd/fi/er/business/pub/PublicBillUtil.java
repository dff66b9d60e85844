package kd.fi.er.business.pub;

import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.math.BigDecimal;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对公业务单据的公共处理
 */
public class PublicBillUtil {

    /**
     * 导入数据的业务分类须存在且可用
     */
    public static void checkProjecttype(Map<String, Object> dataMap) {
        JSONObject projectType = (JSONObject) dataMap.get("projecttype");
        if (projectType == null) {
            return;
        }
        String number = projectType.getString("number");
        DynamicObject projectTypeDO = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,enable",
                new QFilter[]{new QFilter("number", "=", number)});
        if (projectTypeDO == null || !projectTypeDO.getBoolean("enable")) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的业务分类不存在或不可用。", "PublicBillUtil_0",
                    "fi-er-business"), number));
        }
        projectType.put("id", projectTypeDO.getPkValue());
    }

    /** 预付单的退款金额：引用它的还款单还款明细的还款金额之和 */
    public static void calPreContractRefundMoney(DynamicObject prepayBill) {
        BigDecimal refund = QueryServiceHelper.query("er_repaymentbill", "repaymententry.repayamount repayamount",
                new QFilter[]{new QFilter("repaymententry.sourcebillid", "=", prepayBill.getPkValue())}).stream()
                .map(row -> row.getBigDecimal("repayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        prepayBill.set("refundamount", refund);
    }

    /** 重算未付金额：费用报销单、对公报销单为付现金额减已付金额，其他单据为核定金额减已付金额 */
    public static void calNonpayAmount(DynamicObject bill) {
        if (bill.getDataEntityType().getProperties().containsKey("payedamount")) {
            bill.set("notpayamount", bill.getBigDecimal("payamount").subtract(bill.getBigDecimal("payedamount")));
        } else {
            bill.set("notpayamount", bill.getBigDecimal("approveamount").subtract(bill.getBigDecimal("payamount")));
        }
    }

    /** 比较两金额，相差不超过尾差时视为相等 */
    public static int compareWithTail(BigDecimal amount, BigDecimal other, BigDecimal tail) {
        return amount.subtract(other).abs().compareTo(tail) <= 0 ? 0 : amount.compareTo(other);
    }
}
