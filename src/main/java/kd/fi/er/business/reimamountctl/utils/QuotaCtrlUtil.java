package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/** 额度控制查询条件的组装 */
public class QuotaCtrlUtil {

    /** 额度币别参数："1" 按原币（分录币别、原币金额），其余按本位币（单据本位币、报销金额） */
    public static void genQuotaCurrency(QuotaAmountBO bo, String ctlCurrency, Long currencyId, Long localCurrencyId) {
        boolean ori = "1".equals(ctlCurrency);
        bo.setCurrencyId(ori ? currencyId : localCurrencyId);
        bo.setCurrencyField(ori ? "expenseentryentity.entrycurrency" : "currency");
        bo.setAmountField(ori ? "orientryamount" : "expenseamount");
    }

    /** 费用项目及其额度控制类型（1 个人，2 部门） */
    public static void genQuotaExpItem(QuotaAmountBO bo, Long expItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("er_expenseitemedit", "id,isreimburseamountctl",
                new QFilter[]{new QFilter("id", "=", expItemId)});
        bo.setExpItemId(expItemId);
        bo.setCtlType(item == null ? null : item.getString("isreimburseamountctl"));
    }
}
