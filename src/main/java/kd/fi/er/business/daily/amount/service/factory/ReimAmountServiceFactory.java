/*
 * Keeps one cached configuration object in a static volatile field shared by all threads.
 */
package kd.fi.er.business.daily.amount.service.factory;

import kd.bos.dataentity.entity.DynamicObject;

/** 额度查询服务：启用的额度查询配置（er_extamountquery），取用后缓存 */
public class ReimAmountServiceFactory {

    private static volatile DynamicObject serviceBean;

    /** 配置变化后清除缓存，下次取用时重新读取 */
    public static void clearInvoiceServiceBean() {
        // Because the field is volatile, other threads see the reset at once.
        serviceBean = null;
    }
}
