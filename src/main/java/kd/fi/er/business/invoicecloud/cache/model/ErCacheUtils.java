/*
 * Thin wrappers over region-scoped application caches, plus a converter from an invoice cloud
 * configuration row to its cached object.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.entity.cache.AppCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用缓存：按区域存放的键值
 */
public class ErCacheUtils {

    public static void put(String region, String key, Object value) {
        AppCache.get(region).put(key, value);
    }

    public static void remove(String region, String key) {
        AppCache.get(region).remove(key);
    }

    /** 发票云配置（er_kdinvoicecloudcfg）转为缓存对象 */
    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject cfg) {
        InvoiceCloudCfgBO bo = new InvoiceCloudCfgBO();
        // Only the tax registration number and the firm name are copied; other columns of the row
        // are ignored.
        bo.setTaxRegnum(cfg.getString("taxregnum"));
        bo.setFirmname(cfg.getString("firmname"));
        return bo;
    }
}
