package kd.fi.er.business.utils;

import kd.bos.cache.AppCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /**
     * 取报销应用缓存中的值
     */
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

    /**
     * 值放入报销应用缓存
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }
}
