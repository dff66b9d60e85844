package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /** 公司的报销参数值（er_sysparam 的 org、key、value） */
    public static Object getEMParameter(Long orgId, String key) {
        return SystemParamterUtil.getParamValue(orgId, key);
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
