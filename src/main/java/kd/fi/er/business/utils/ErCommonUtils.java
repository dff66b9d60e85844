package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /**
     * 公司的费用参数值（er_sysparam 的 org、key、value），未设置时为 null
     */
    public static Object getEMParameter(Long companyId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", companyId), new QFilter("key", "=", key)});
        return param == null ? null : param.get("value");
    }

    /**
     * 费用承担公司与部门的显示方式：1 单头显示，0 分录显示（默认）
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object value = getEMParameter(companyId, "expenseassumeshowtypes");
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** 费用应用缓存中的值 */
    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        return AppCache.get("er").get(key, type);
    }

    /**
     * 基础资料取主键，其他值原样转为长整型
     */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }

    public static void removeKeyFromAppCache(String key) {
        AppCache.get("er").remove(key);
    }
}
