/*
 * Disables an invoice cloud configuration record. Within the transaction, each record's enable
 * flag is set to false and two cache entries are dropped: one keyed by organization id and one
 * keyed by tax registration number. onPreparePropertys lists nearly the same record fields as the
 * enable plugin.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 电票云停用清理缓存
 */
public class InvoiceCloundCfgDisableOpPlugin extends AbstractOperationServicePlugIn {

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
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] des = e.getDataEntities();
        for (DynamicObject dynamicObject : des) {
            dynamicObject.set("enable", false);
            // A record without an org throws a NullPointerException here, before either cache
            // entry is removed.
            String orgkey = dynamicObject.getDynamicObject("org").getPkValue().toString();
            String taxRegNumKey = dynamicObject.getString("taxregnum");
            if (StringUtils.isNotBlank(orgkey)) {
                ErCacheUtils.remove("er_bd_kdinvoicecloudcfg::org", orgkey);
            }

            if (StringUtils.isNotBlank(taxRegNumKey)) {
                // The two removals are independent, so a blank tax number still lets the org entry
                // be removed.
                ErCacheUtils.remove("er_bd_kdinvoicecloudcfg::taxregnum", taxRegNumKey);
            }

        }

    }

}
