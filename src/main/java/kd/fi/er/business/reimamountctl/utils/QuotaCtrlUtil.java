/*
 * Fills a QuotaAmountBO from the quota currency parameter and the expense item, setting currency
 * and currency mode together and looking up the item's control type.
 */
package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/** 额度控制查询条件的组装 */
public class QuotaCtrlUtil {

    /** 额度币别参数："1" 按原币币别及金额统计已用额度，其余按本位币 */
    public static void genQuotaCurrency(QuotaAmountBO bo, String ctlCurrency, Long currencyId, Long localCurrencyId) {
        // "1" picks the original currency id and sets the original-currency flag; any other value,
        // null included, picks the local currency.
        bo.setCurrencyId("1".equals(ctlCurrency) ? currencyId : localCurrencyId);
        bo.setOriCurrency("1".equals(ctlCurrency));
    }

    /** 费用项目及其额度控制类型（1 个人，2 部门） */
    public static void genQuotaExpItem(QuotaAmountBO bo, Long expItemId) {
        DynamicObject item = QueryServiceHelper.queryOne("er_expenseitemedit", "id,isreimburseamountctl",
                new QFilter[]{new QFilter("id", "=", expItemId)});
        bo.setExpItemId(expItemId);
        // A missing item leaves the control type null, so QuotaCtrlModeFactory gives no mode.
        bo.setCtlType(item == null ? null : item.getString("isreimburseamountctl"));
    }
}
