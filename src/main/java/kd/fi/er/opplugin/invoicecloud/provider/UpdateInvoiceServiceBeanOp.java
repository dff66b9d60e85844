/*
 * Guards and follows operations on invoice cloud provider records. For enable, a validator accepts
 * a row only when no other enabled provider exists and it is the first row in the batch. For
 * delete, it blocks the preset provider numbered kingdee. After each operation transaction ends,
 * the factory's cached service bean is cleared so the next lookup reflects the changed provider
 * data.
 */
package kd.fi.er.opplugin.invoicecloud.provider;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云服务商操作插件
 **/
public class UpdateInvoiceServiceBeanOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // This runs whatever the operation key is, so any provider operation drops the cached
        // bean.
        InvoiceServiceFactory.clearInvoiceServiceBean();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String key = (String) operateMeta.get("key");
        // 启用
        if (StringUtils.equals(key, "enable")) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] extDataEntities = getDataEntities();
                    // Counts the rows processed so far. From the second row of one batch on, each
                    // row fails even if no other provider is enabled, so only one row can be
                    // enabled per operation.
                    int enableDataEntityCount = 0;
                    for (ExtendedDataEntity extDatatity : extDataEntities) {
                        enableDataEntityCount++;
                        // The filter excludes the row itself, so re-enabling a row that is already
                        // enabled is not blocked by its own record.
                        QFilter qFilter = QFilter.of("id != ? and enable = true", new Object[]{extDatatity.getBillPkId()});
                        Map<Object, DynamicObject> providers = BusinessDataServiceHelper.loadFromCache(
                                "er_invoicecloudprovider", new QFilter[]{qFilter});
                        if (!providers.isEmpty() || enableDataEntityCount > 1) {
                            this.addErrorMessage(extDatatity,
                                    ResManager.loadKDString("只允许一条数据处于可用状态。请先禁用其他可用数据，再启用此条数据。", "UpdateInvoiceServiceBeanOp_0", "fi-er-opplugin", new Object[0]));
                        }
                    }
                }
            });
        } else if (StringUtils.equals(key, "delete")) {
            // 删除
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] extDataEntities = getDataEntities();
                    for (ExtendedDataEntity extDatatity : extDataEntities) {
                        String number = extDatatity.getDataEntity().getString("number");
                        // Only the number is compared, so other providers can be deleted freely.
                        if(StringUtils.equals(number,"kingdee")){
                            this.addErrorMessage(extDatatity,
                                    ResManager.loadKDString("预置的金蝶发票云不能删除。", "UpdateInvoiceServiceBeanOp_1", "fi-er-opplugin", new Object[0]));
                        }

                    }
                }
            });
        }
    }
}
