/*
 * Before the delete transaction runs, removes each deleted invoice cloud configuration from two
 * caches, one keyed by the org primary key and one by the tax registration number, so later
 * lookups cannot hit deleted entries.
 */
package kd.fi.er.opplugin.invoicecloud.taxregnum.cfg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除时清除发票多租户配置缓存数据
 **/
public class ErKdInvoiceCloudCfgDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads these fields on the deleted entities; org and taxregnum are the ones read below to
        // build the cache keys.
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
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The org reference must be present, since its primary key is converted to a string to
            // form the key.
            String orgkey = dataEntity.getDynamicObject("org").getPkValue().toString();
            String taxRegNumKey = dataEntity.getString("taxregnum");
            if (StringUtils.isNotBlank(orgkey)){
                //移除每个会计主体对应的税号
                ErCacheUtils.remove("er_bd_kdinvoicecloudcfg::org",orgkey);
            }
            // A blank tax number skips only the tax number cache; the org entry is still removed
            // above.
            if (StringUtils.isNotBlank(taxRegNumKey)){
                ErCacheUtils.remove("er_bd_kdinvoicecloudcfg::taxregnum",taxRegNumKey);
            }
        }
    }
}
