/*
 * Checks reimbursement quota for each controlled expense row of a bill submitted in a batch, for
 * daily and trip reimbursements alike. validQuota gathers the bill plus the bills ahead of it in
 * the batch, so amounts those bills claim are counted too. For each row it finds the quota record,
 * picks the limit for the control method through periodQuota, and compares it with the usage the
 * control service reports. It returns the messages, an empty list when every row passes.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/** 费用报销单的额度校验 */
public class DailyReimQuotaValidate {

    public static List<String> validDailyReimQuota(DynamicObject bill, String entityName, ExtendedDataEntity[] dataEntities) {
        return validQuota(bill, dataEntities);
    }

    /**
     * 按人员（1）或部门（2）控制额度的行，取该公司、人员或部门、费用项目、币别（额度币别参数 "1" 取分录币别，其余取表头币别）、年度已审核（auditstatus 1，冻结的为 3）的额度记录，
     * 控制期间的额度小于已用加本单及同批在前单据的金额时报超额度；没有额度记录时报没有额度
     */
    static List<String> validQuota(DynamicObject bill, ExtendedDataEntity[] dataEntities) {
        // Bills are taken in batch order up to, not including, this bill, then the bill itself; if
        // the bill is not in the array, every entity in it is included.
        List<DynamicObject> submitting = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity.getDataEntity() == bill) {
                break;
            }
            submitting.add(dataEntity.getDataEntity());
        }
        submitting.add(bill);
        long companyId = ErCommonUtils.getPk(bill.get("company"));
        List<String> messages = new ArrayList<>();
        Set<String> checked = new HashSet<>();
        for (DynamicObject row : ReimburseAmountControlService.quotaRows(bill)) {
            DynamicObject item = row.getDynamicObject("expenseitem");
            String ctl = item == null ? null : item.getString("isreimburseamountctl");
            boolean byDept = "2".equals(ctl);
            LocalDate date = ErCommonUtils.getLocalDateFromDate(row.getDate("happendate"));
            // Rows whose item is controlled neither by person ("1") nor by department ("2"), or
            // that lack a happen date, are skipped.
            if (!byDept && !"1".equals(ctl) || date == null) {
                continue;
            }
            ReimburseAmountCtlMethod method = ReimburseAmountCtlMethod.getEnumByValue(item.getString("reimburseamountctlmethod"));
            String by = byDept ? "reimctldept" : "reimburser";
            long byId = row.getLong(by + "_id");
            String ctlCurrency = byDept ? SystemParamterUtil.getDeptCtlCurrency(companyId) : SystemParamterUtil.getPersonCtlCurrency(companyId);
            // The currency column follows the control parameter: "1" reads the row's currency,
            // anything else the local currency.
            long currencyId = row.getLong("1".equals(ctlCurrency) ? "currency_id" : "localcurrency_id");
            // Each combination of control target, item, currency and month is checked once, so two
            // rows of one item in one month raise at most one message; rows with an unknown
            // control method are skipped before being recorded.
            if (method == null || !checked.add(byId + "|" + item.getPkValue() + "|" + currencyId + "|" + YearMonth.from(date))) {
                continue;
            }
            DynamicObject quota = QueryServiceHelper.queryOne(byDept ? "er_dept_reimctl" : "er_reimburseamount",
                    "totalamount,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4",
                    new QFilter[]{new QFilter("company", "=", companyId), new QFilter(byDept ? "dept" : "employee", "=", byId),
                            new QFilter("expenseitem", "=", item.getPkValue()), new QFilter("currency", "=", currencyId),
                            new QFilter("dateyear", "=", String.valueOf(date.getYear())), new QFilter("auditstatus", "=", "1")});
            if (quota == null) {
                // The no-quota message is added at most once, however many rows lack a record.
                if (!messages.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())) {
                    messages.add(ReimburseAmountControlResultBO.getNoQuotaMsg());
                }
                continue;
            }
            BigDecimal limit = periodQuota(quota, method, date.getMonthValue());
            ReimburseAmountControlService service = ReimburseAmountControlService.controlServiceMap.get(method);
            BigDecimal used = byDept
                    ? service.getDeptReimbursedAmountByMonth(companyId, byId, (Long) item.getPkValue(), currencyId, YearMonth.from(date), submitting)
                    : service.getReimbursedAmountByMonth(companyId, byId, (Long) item.getPkValue(), currencyId, YearMonth.from(date), submitting);
            // Only usage strictly above the limit fails; usage equal to the limit passes.
            if (used.compareTo(limit) > 0) {
                // Amounts are printed without trailing zeros, e.g. 1500.00 shows as 1500.
                messages.add(String.format(ResManager.loadKDString("“%1$s”超出额度：可用额度%2$s，已用及本次报销%3$s。",
                        "DailyReimQuotaValidate_0", "fi-er-business"), item.getString("name"),
                        limit.stripTrailingZeros().toPlainString(), used.stripTrailingZeros().toPlainString()));
            }
        }
        return messages;
    }

    /** 控制期间的额度：按月取当月，累计取一月到当月之和，按季取当季，按年取总额度 */
    private static BigDecimal periodQuota(DynamicObject quota, ReimburseAmountCtlMethod method, int month) {
        switch (method) {
            case Monthly:
                return quota.getBigDecimal("month" + month);
            case Accumulative:
                BigDecimal sum = BigDecimal.ZERO;
                // E.g. month 3 adds month1, month2 and month3.
                for (int i = 1; i <= month; i++) {
                    sum = sum.add(quota.getBigDecimal("month" + i));
                }
                return sum;
            case Quarterly:
                // Month 5 gives (5 - 1) / 3 + 1 = 2, so quarter2; months 1 to 3 map to quarter1
                // and 10 to 12 to quarter4.
                return quota.getBigDecimal("quarter" + ((month - 1) / 3 + 1));
            default:
                // Any method not matched above uses totalamount.
                return quota.getBigDecimal("totalamount");
        }
    }
}
