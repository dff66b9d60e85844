/*
 * After a successful submit, delete, invalid, noapprive or audit operation, queues an asynchronous
 * callback task for each affected bill whose company has the invoice cloud enabled. The operation
 * type from the metadata is passed to each PrivatizationRunable. The tasks run on the invoice task
 * pool with the current request context, so the callback runs outside the operation transaction.
 */
package kd.fi.er.opplugin.invoicecloud.privatization;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.privatization.task.PrivatizationRunable;

import org.apache.commons.lang3.StringUtils;

public class PrivatizationOfInvoiceOPPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Failed operations are skipped entirely, and no callback task is queued for any bill.
        if (operationResult.isSuccess()) {
            String key = (String) operateMeta.get("type");
            if (StringUtils.equals("submit", key) || StringUtils.equals("delete", key) || StringUtils.equals("invalid", key)
                    || StringUtils.equals("noapprive", key) || StringUtils.equals("audit", key)) {
                // 提交，删除，作废，驳回，审核的时候，进行回调
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject dataEntity : dataEntities) {
                    // 验证单据的费用承担公司或公司是否启用了发票云
                    if (isEnabled(dataEntity)) {
                        // 处理业务回调
                        ThreadService.execute(new PrivatizationRunable(dataEntity, key, true), TaskType.ER_INVOICE_TASK, RequestContext.get());
                    }
                }
            }
        }
    }

    private boolean isEnabled(DynamicObject dataEntity) {
        boolean invoiceIsEnabled = false;
        // Bills whose type defines costcompany are judged only by that field, even when it is
        // empty; company is read only when that property does not exist, and a null reference
        // yields false.
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            if (costCompany != null) {
                invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) costCompany.getPkValue());
            }
        } else {
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) company.getPkValue());
            }
        }
        return invoiceIsEnabled;
    }
}
