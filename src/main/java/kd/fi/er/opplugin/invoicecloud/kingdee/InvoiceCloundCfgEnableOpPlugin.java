/*
 * Enables an invoice cloud configuration record and fills two caches from it. The organization id
 * maps to the tax registration number. The tax registration number maps to an InvoiceCloudCfgBO
 * that ErCacheUtils builds from the record. onPreparePropertys lists the record fields, adding
 * buyernamele5_ci and firmname to those the disable plugin lists.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 电票云启用创建缓存
 */
public class InvoiceCloundCfgEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("org");
        fieldKeys.add("taxregnum");
        fieldKeys.add("client_id");
        fieldKeys.add("client_secret");
        fieldKeys.add("encrypt_key");
        fieldKeys.add("reimed_ci");
        fieldKeys.add("namenotmatch_ci");
        fieldKeys.add("taxnumnotmatch_ci");
        fieldKeys.add("checknotpass_ci");
        fieldKeys.add("buyernamele5_ci");
        fieldKeys.add("firmname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] des = e.getDataEntities();
        for (DynamicObject dynamicObject : des) {
            // The flag is set before the conversion below, so the cached object is built from a
            // record already marked enabled.
            dynamicObject.set("enable", true);
            String orgkey = dynamicObject.getDynamicObject("org").getPkValue().toString();
            String taxRegNumKey = dynamicObject.getString("taxregnum");
            if (StringUtils.isNotBlank(orgkey)) {
                // The org entry stores the tax number even when it is blank. The taxregnum entry
                // below is written only for a non-blank number, so an org can point to a number
                // with no cached configuration.
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::org", orgkey, taxRegNumKey);
            }

            if (StringUtils.isNotBlank(taxRegNumKey)) {
                // A missing org fails earlier with a NullPointerException, so no cache entry is
                // written for that record.
                InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(dynamicObject);
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::taxregnum", taxRegNumKey, invoiceCloudCfgBO);
            }

        }

    }
}
