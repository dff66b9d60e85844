package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/** 借款余额服务。 */
public class LoanBalanceServiceHelper {

    /** 申请人在该公司有这些费用项目的未还借款（已付款借款单明细余额大于 0）时的提示，没有时为空串。 */
    public static String getloanBillMsg(DynamicObject company, DynamicObject applier, Set<Long> itemSet) {
        String billNos = QueryServiceHelper.query("er_dailyloanbill", "billno,expenseentryentity.expenseitem expenseitem,"
                + "expenseentryentity.expebalanceamount expebalanceamount", new QFilter[]{new QFilter("company", "=", ErCommonUtils.getPk(company)),
                new QFilter("applier", "=", ErCommonUtils.getPk(applier)), new QFilter("billstatus", "=", "G")}).stream()
                .filter(row -> itemSet.contains(ErCommonUtils.getPk(row.get("expenseitem")))
                        && row.getBigDecimal("expebalanceamount").compareTo(BigDecimal.ZERO) > 0)
                .map(row -> row.getString("billno")).distinct().collect(Collectors.joining("，"));
        return billNos.isEmpty() ? "" : ResManager.loadKDString("申请人有未还借款：%s，请先还款。", "LoanBalanceServiceHelper_0", "fi-er-business", billNos);
    }
}
