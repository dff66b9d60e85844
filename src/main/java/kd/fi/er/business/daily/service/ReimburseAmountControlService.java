/*
 * Works out how much of a reimbursement quota is already used. quotaRows flattens a bill's expense
 * and trip lines into uniform in-memory quota rows. reimbursed loads the company's submitted bills
 * of the three types, puts the bills being submitted in place of their stored copies, and sums the
 * rows that match a person or department, an expense item, a currency and a date range. One
 * instance per control method is built in a static block, and each instance turns a month into the
 * period to sum.
 */
package kd.fi.er.business.daily.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * 报销额度的已用金额：费用报销单、对公报销单和差旅报销单中已提交（不是暂存、打回、废弃）的报销行之和，
 * 按控制方式取期间（按月取当月，累计取年初到当月，按季取当季，按年取全年）
 */
public class ReimburseAmountControlService {

    /**
     * Filled once at class loading with one instance per control method; callers look up the
     * instance for the method they need.
     */
    public static final Map<ReimburseAmountCtlMethod, ReimburseAmountControlService> controlServiceMap =
            new EnumMap<>(ReimburseAmountCtlMethod.class);

    private static final String[] BILLS = {"er_dailyreimbursebill", "er_publicreimbursebill", "er_tripreimbursebill"};

    static {
        for (ReimburseAmountCtlMethod method : ReimburseAmountCtlMethod.values()) {
            controlServiceMap.put(method, new ReimburseAmountControlService(method));
        }
    }

    private final ReimburseAmountCtlMethod method;

    private ReimburseAmountControlService(ReimburseAmountCtlMethod method) {
        this.method = method;
    }

    /** 额度控制类型：3 为超额度只提示 */
    public static String getReimburseLimitControlType(Long companyId) {
        // Null when the parameter is not set; otherwise its string form.
        Object type = ErCommonUtils.getEMParameter(companyId, "reimburselimitcontroltype");
        return type == null ? null : type.toString();
    }

    /** 公司启用了额度控制，且费用项目按人员（1）或部门（2）控制额度 */
    public static boolean isReimburseLimitControlByExpensenItem(Long companyId, Long expenseItemId) {
        // An expense item that is not found gives false. The control flag is compared as a string,
        // so only "1" and "2" count.
        DynamicObject item = QueryServiceHelper.queryOne("er_expenseitemedit", "isreimburseamountctl",
                new QFilter[]{new QFilter("id", "=", expenseItemId)});
        return SystemParamterUtil.isEnableReimburseControlByCompany(companyId) && item != null
                && ("1".equals(item.getString("isreimburseamountctl")) || "2".equals(item.getString("isreimburseamountctl")));
    }

    /**
     * 单据的额度行：费用报销行（报销人取分录报销人，没有时取对公报销人或申请人）或差旅费用行（报销人为唯一的出差人），
     * 各有 reimburser、reimctldept、expenseitem、happendate，原币 currency、amount 及本位币 localcurrency（表头币别）、localamount
     */
    public static List<DynamicObject> quotaRows(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entry : entries(bill, "expenseentryentity")) {
            // Order of choice: the entry's reimburser if the entry type has that property, else
            // its pubreimburser, else the bill's applier. Only the property's presence decides, so
            // a declared but empty reimburser stays null and does not fall back.
            Object reimburser = entry.containsProperty("reimburser") ? entry.get("reimburser")
                    : entry.containsProperty("pubreimburser") ? entry.get("pubreimburser") : bill.get("applier");
            // Every row takes the bill header currency as its local currency.
            rows.add(row(reimburser, entry.get("reimctldept"), entry.get("expenseitem"), entry.get("entrycurrency"),
                    entry.get("happendate"), entry.getBigDecimal("expenseamount"), bill.get("currency"), entry.getBigDecimal("currexpenseamount")));
        }
        for (DynamicObject trip : entries(bill, "tripentry")) {
            for (DynamicObject entry : entries(trip, "entryentity")) {
                DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
                // Only a line with exactly one traveler gets a reimburser; with none or several,
                // the reimburser is null.
                rows.add(row(travelers.size() == 1 ? travelers.get(0).get("fbasedataid") : null, entry.get("travelquotactldept"),
                        entry.get("travelexpenseitem"), entry.get("entrycurrency"), entry.get("travelhappendate"),
                        entry.getBigDecimal("orientryamount"), bill.get("currency"), entry.getBigDecimal("entryamount")));
            }
        }
        return rows;
    }

    private static List<DynamicObject> entries(DynamicObject obj, String entry) {
        // A missing collection gives an empty list, so bills without that entry add no rows.
        return obj.containsProperty(entry) ? obj.getDynamicObjectCollection(entry) : new ArrayList<>();
    }

    private static DynamicObject row(Object reimburser, Object dept, Object item, Object currency, Object date, BigDecimal amount,
            Object localCurrency, BigDecimal localAmount) {
        // Rows are new in-memory objects and are never saved.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("er_quotarow");
        row.set("reimburser", reimburser);
        row.set("reimctldept", dept);
        row.set("expenseitem", item);
        row.set("currency", currency);
        row.set("happendate", date);
        row.set("amount", amount);
        row.set("localcurrency", localCurrency);
        row.set("localamount", localAmount);
        return row;
    }

    public BigDecimal getDeptReimbursedAmountBetween(long companyId, long deptId, long expenseItemId, long currencyId,
            LocalDate start, LocalDate end, List<DynamicObject> submitting) {
        // Parameter value "1" selects the original-currency comparison; any other value compares
        // local amounts.
        return reimbursed(companyId, "reimctldept", deptId, expenseItemId, currencyId,
                "1".equals(SystemParamterUtil.getDeptCtlCurrency(companyId)), start, end, submitting);
    }

    public BigDecimal getDeptReimbursedAmountByMonth(long companyId, long deptId, long expenseItemId, long currencyId,
            YearMonth month, List<DynamicObject> submitting) {
        // The period depends on this instance's control method, as worked out in period.
        LocalDate[] period = period(month);
        return getDeptReimbursedAmountBetween(companyId, deptId, expenseItemId, currencyId, period[0], period[1], submitting);
    }

    public BigDecimal getReimbursedAmountByMonth(long companyId, long userId, long expenseItemId, long currencyId,
            YearMonth month, List<DynamicObject> submitting) {
        LocalDate[] period = period(month);
        return getUserReimbursedAmountBetween(companyId, userId, expenseItemId, currencyId, period[0], period[1], submitting);
    }

    public BigDecimal getUserReimbursedAmountBetween(long companyId, long userId, long expenseItemId, long currencyId,
            LocalDate start, LocalDate end, List<DynamicObject> submitting) {
        return reimbursed(companyId, "reimburser", userId, expenseItemId, currencyId,
                "1".equals(SystemParamterUtil.getPersonCtlCurrency(companyId)), start, end, submitting);
    }

    private LocalDate[] period(YearMonth month) {
        switch (method) {
            case Monthly:
                // Monthly, for March 2024: 2024-03-01 to 2024-03-31.
                return new LocalDate[]{month.atDay(1), month.atEndOfMonth()};
            case Accumulative:
                // Accumulative, for March 2024: 2024-01-01 to 2024-03-31.
                return new LocalDate[]{month.withMonth(1).atDay(1), month.atEndOfMonth()};
            case Quarterly:
                // Quarterly, for May: (5 - 1) / 3 * 3 + 1 = 4, so the period runs from 1 April to
                // the end of June.
                YearMonth first = month.withMonth((month.getMonthValue() - 1) / 3 * 3 + 1);
                return new LocalDate[]{first.atDay(1), first.plusMonths(2).atEndOfMonth()};
            default:
                // Any other method covers the whole year of the given month.
                return new LocalDate[]{month.withMonth(1).atDay(1), month.withMonth(12).atEndOfMonth()};
        }
    }

    /**
     * 已提交单据（本次提交的除外）与本次提交的单据中，该公司、报销人或部门、费用项目、币别在期间内的报销金额之和：
     * 按原币（original）比较分录币别、合计原币金额，否则比较表头币别、合计本位币金额
     */
    public static BigDecimal reimbursed(long companyId, String by, long byId, long expenseItemId, long currencyId, boolean original,
            LocalDate start, LocalDate end, List<DynamicObject> submitting) {
        String currency = original ? "currency" : "localcurrency";
        // Ids of the bills being submitted; their stored copies are left out below, so each such
        // bill counts once, in its in-memory form.
        Set<Object> submittingIds = submitting.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        // Bills being submitted are added without the company and status filters applied to stored
        // bills.
        List<DynamicObject> bills = new ArrayList<>(submitting);
        for (String entity : BILLS) {
            // The ids are found first, for the company and with status other than A, D and H; the
            // full bills are then loaded by those ids, so their entries are available to
            // quotaRows.
            for (DynamicObject bill : BusinessDataServiceHelper.load(Arrays.stream(BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[]{new QFilter("company", "=", companyId),
                    new QFilter("billstatus", "not in", new String[]{"A", "D", "H"})})).map(DynamicObject::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType(entity))) {
                if (!submittingIds.contains(bill.getPkValue())) {
                    bills.add(bill);
                }
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            for (DynamicObject row : quotaRows(bill)) {
                LocalDate date = ErCommonUtils.getLocalDateFromDate(row.getDate("happendate"));
                // The key field is reimburser_id or reimctldept_id, depending on by. Rows with no
                // date are skipped, and both ends of the period are inclusive.
                if (row.getLong(by + "_id") == byId && row.getLong("expenseitem_id") == expenseItemId
                        && row.getLong(currency + "_id") == currencyId && date != null && !date.isBefore(start) && !date.isAfter(end)) {
                    // The original amount is summed when comparing original currency; otherwise
                    // the local amount is summed.
                    sum = sum.add(row.getBigDecimal(original ? "amount" : "localamount"));
                }
            }
        }
        return sum;
    }
}
