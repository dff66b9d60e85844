/*
 * Reads an organisation's enabled invoice cloud configuration row and converts it to the cached
 * object form.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

/**
 * 组织的发票云配置（er_kdinvoicecloudcfg）
 */
public class KingdeeInvoiceCloudConfig {

    /** 组织启用的发票云配置，未启用时为空 */
    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        DynamicObject cfg = QueryServiceHelper.queryOne("er_kdinvoicecloudcfg", "taxregnum,firmname",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
        return cfg == null ? null : ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(cfg);
    }

    public static boolean isEnabled(Long orgId) {
        // Each call repeats the query.
        return getConfig(orgId) != null;
    }
}
