package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用公共方法
 */
public class ErCommonUtils {

    /**
     * 基础资料取主键，其他值原样转为长整型
     */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
