package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.cache.AppCache;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /** 本地日期当天零点 */
    public static Date getDateFromLocalDate(LocalDate localDate) {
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
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** 数据或其内码的内码，空时为空 */
    public static Long getPk(Object obj) {
        Object pk = DynamicObject.refId(obj);
        if (pk == null || "".equals(pk)) {
            return null;
        }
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
}
