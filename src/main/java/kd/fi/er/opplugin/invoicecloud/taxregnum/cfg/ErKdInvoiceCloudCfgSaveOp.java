/*
 * Before the save transaction runs, writes each saved invoice cloud configuration into two caches.
 * One maps the org primary key to its tax registration number, and the other maps the tax number
 * to an InvoiceCloudCfgBO built from the whole entity.
 */
package kd.fi.er.opplugin.invoicecloud.taxregnum.cfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存时发票多租户配置缓存数据
 **/
public class ErKdInvoiceCloudCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("firmname");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        //保存的数据放入缓存
        for (DynamicObject dataEntity : dataEntities) {
            String orgkey = dataEntity.getDynamicObject("org").getPkValue().toString();
            String taxRegNumKey = dataEntity.getString("taxregnum");
            if (StringUtils.isNotBlank(orgkey)){
                //每个会计主体对应的税号
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::org",orgkey,taxRegNumKey);
            }
            // Without a tax number there is no key, so no configuration object is built or cached.
            if (StringUtils.isNotBlank(taxRegNumKey)){
                //转为InvoiceCloudCfgBO
                InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(dataEntity);
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::taxregnum",taxRegNumKey,invoiceCloudCfgBO);
            }

        }
    }
}
