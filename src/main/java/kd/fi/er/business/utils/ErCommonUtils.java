/*
 * Shared helpers for expense bills: company parameters from er_parameter, Date and LocalDate
 * conversion in the system default zone, primary keys, and the er application cache. Every
 * parameter getter goes through getEMParameter, which queries the company's er_parameter row for
 * one field and returns its raw value. Each getter then applies its own default when the value is
 * absent. Java picks between the two getPk overloads by the argument's static type.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.cache.AppCache;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /** 本地日期当天零点 */
    public static Date getDateFromLocalDate(LocalDate localDate) {
        // The system default zone fixes the instant, so the same LocalDate gives different
        // instants on servers set to different zones.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 公司的报销参数值，取自该公司的 er_parameter 记录；没有记录或没有该参数时为 null
     */
    public static Object getEMParameter(Long companyId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_parameter", key, new QFilter[]{new QFilter("org", "=", companyId)});
        return param == null ? null : param.get(key);
    }

    /**
     * 费用承担公司与部门的显示方式：1 单头显示，0 分录显示（默认）
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object value = getEMParameter(companyId, "expenseassumeshowtypes");
        // An empty string is not defaulted here; it makes parseInt throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** 数据或其内码的内码，空时为空 */
    public static Long getPk(Object obj) {
        Object pk = DynamicObject.refId(obj);
        // Both null and an empty string mean no key.
        if (pk == null || "".equals(pk)) {
            return null;
        }
        // Numbers are narrowed with longValue. Other values are parsed as text, so non-numeric
        // text throws NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    /**
     * 取报销应用缓存中的值
     */
    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        return AppCache.get("er").get(key, type);
    }

    /**
     * 值放入报销应用缓存
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }

    /** 行程分录的状态 */
    public static void updateBillEntryState(DynamicObject bill, String state) {
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            trip.set("tripentrystatus", state);
        }
    }

    public static void removeKeyFromAppCache(String key) {
        AppCache.get("er").remove(key);
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 数据的主键，数据为空时为 null */
    public static Long getPk(DynamicObject obj) {
        // Chosen when the static type is DynamicObject; it reads the id field instead of using
        // refId.
        return obj == null ? null : obj.getLong("id");
    }

    /** 某年第 quarter 季度的起止日期：start、end */
    public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {
        Map<String, LocalDate> period = new HashMap<>(2);
        // Example: quarter 3 starts in month 7, and its end is October 1 minus a day, which is
        // September 30. A quarter outside 1 to 4 gives an invalid month, and LocalDate.of throws
        // DateTimeException.
        LocalDate start = LocalDate.of(year, quarter * 3 - 2, 1);
        period.put("start", start);
        period.put("end", start.plusMonths(3).minusDays(1));
        return period;
    }

    /** 先报销后开票参数，1 为启用 */
    public static int getEnableInvoiceAfterReimburse(Long companyId) {
        return intParameter(companyId, "enableinvoiceafterreimburse");
    }

    /** 先开票后付款参数，1 为启用 */
    public static int getEnablePayAfterInvoice(Long companyId) {
        return intParameter(companyId, "enablepayafterinvoice");
    }

    private static int intParameter(Long companyId, String key) {
        Object value = getEMParameter(companyId, key);
        // Null and empty text both default to 0.
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    /** 公司的成本中心启用方式，取自报销参数 costorgusemode；未设置时为 "0"（不启用） */
    public static String getCostOrgUseMode(Long companyId) {
        Object mode = getEMParameter(companyId, "costorgusemode");
        return mode == null ? "0" : mode.toString();
    }

    /** 公司的借款（冲销）校验方式，报销参数 loanchecktype：1 按原币（未设置时），2 按本位币 */
    public static Object getLoanCheckType(Long companyId) {
        Object type = getEMParameter(companyId, "loanchecktype");
        return type == null ? "1" : type;
    }

    /** 公司是否对该单据启用借款额度控制：报销参数 loanlimitbills 列出受控单据的实体编码（逗号分隔） */
    public static boolean storageLimits(Long companyId, String entityNumber) {
        Object bills = getEMParameter(companyId, "loanlimitbills");
        // Entries must match exactly after splitting on commas, and surrounding spaces are kept:
        // "a, b" does not contain "b".
        return bills != null && java.util.Arrays.asList(bills.toString().split(",")).contains(entityNumber);
    }
}
