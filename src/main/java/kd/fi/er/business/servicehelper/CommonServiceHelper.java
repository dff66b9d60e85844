/*
 * Gathers small services for expense bills: the current user, a user's company, exchange rates,
 * app and whitelist checks, the vehicle bill push and redundant fields copied onto a bill. Each
 * method stands alone. Those that change a bill edit the passed object in place and leave saving
 * to the caller.
 */
package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /** 用车申请单推送给商旅服务商，结果记入同步日志 */
    public static boolean dailyVehicleBillPush(Long applierId, String billno, String id, String server, String syncType) {
        // Delegates to TripCommonUtil.push with the vehicle bill entity and returns its result.
        return TripCommonUtil.push(server, "er_dailyvehiclebill", billno, applierId, syncType);
    }

    /**
     * 人员主职部门所属公司
     */
    public static Long getCompanyIdByUserId(Long userId) {
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        // A user with no main department, or a department id of 0, gets null without a company
        // lookup.
        return deptId == null || deptId == 0L ? null : CoreBaseBillServiceHelper.initCompanyByDept(deptId);
    }

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 原币到本位币的汇率（bd_exrate 中生效日期不晚于业务日期的最新一条）及报价方式，没有汇率时汇率为 null
     */
    public static Map<String, Object> getExchangeRateAndQuoteTypeNoDefault(Object companyId, Object costCompanyId,
            Long fromCurrencyId, Long toCurrencyId, Date bizDate) {
        Map<String, Object> result = new HashMap<>();
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate,indirectquote,effectdate",
                new QFilter[]{new QFilter("curr", "=", fromCurrencyId), new QFilter("tocurr", "=", toCurrencyId),
                        new QFilter("effectdate", "<=", bizDate == null ? new Date() : bizDate)}, "effectdate desc");
        // The latest effective date is chosen in memory; with no rate, exchangeRate is null and
        // quoteType is "0".
        DynamicObject latest = rates.stream().max((a, b) -> a.getDate("effectdate").compareTo(b.getDate("effectdate"))).orElse(null);
        result.put("exchangeRate", latest == null ? null : latest.getBigDecimal("rate"));
        // "1" marks indirect quotation, anything else "0".
        result.put("quoteType", latest != null && latest.getBoolean("indirectquote") ? "1" : "0");
        return result;
    }

    /**
     * 是否完整的报销应用：未指明应用，或是报销应用本身
     */
    public static boolean isFullApp(String appId) {
        // A blank id counts as the full app.
        return StringUtils.isBlank(appId) || "er".equals(appId);
    }

    /** 用户是否在该类型的免审白名单中 */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        // Only enabled whitelist entries match.
        return QueryServiceHelper.exists("er_noapprovawhitelist",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("type", "=", type), new QFilter("enable", "=", true)});
    }

    /** 冗余字段：费用承担公司、部门的编码（expcommitcomnum、expcommitdepnum），表头的行程起止日期、出发地、目的地、交通工具取自首末行程 */
    public static DynamicObject executeRedundancyField(DynamicObject bill) {
        // The org numbers are set even when the bill has no trips.
        bill.set("expcommitcomnum", orgNumber(bill.get("costcompany")));
        bill.set("expcommitdepnum", orgNumber(bill.get("costdept")));
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        // Without trips the route fields keep their previous values.
        if (trips.isEmpty()) {
            return bill;
        }
        // Start date, origin, first destination and vehicle come from the first trip, end date and
        // final destination from the last, so a single trip fills both from the same row.
        DynamicObject first = trips.get(0);
        DynamicObject last = trips.get(trips.size() - 1);
        bill.set("rstartdate", first.get("startdate"));
        bill.set("rfirstenddate", first.get("enddate"));
        bill.set("renddate", last.get("enddate"));
        bill.set("rfrom", first.get("from"));
        bill.set("rfirstto", first.get("to"));
        bill.set("rto", last.get("to"));
        bill.set("rvehicle", first.get("vehicle"));
        return bill;
    }

    /** 收款人为申请人，其部门与公司即申请部门与申请人公司 */
    public static void handlePayerDeptAndCompInfo(DynamicObject bill) {
        bill.set("payerdeptid", ErCommonUtils.getPk(bill.get("org")));
        bill.set("payercompid", ErCommonUtils.getPk(bill.get("company")));
    }

    private static String orgNumber(Object org) {
        // Null when the org is null or not found.
        DynamicObject stored = org == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ErCommonUtils.getPk(org), "bos_org");
        return stored == null ? null : stored.getString("number");
    }

    public static String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }
}
