/*
 * Delete operation for billing pool bills. It has every field of the entity loaded and adds a
 * status validator. After the operation's transaction, it asks the invoice service to remove the
 * link between each deleted bill and its invoice, keyed by the bill's cost company. A failed call
 * or an unsuccessful response raises a KDBizException. That stops the loop, so later bills in the
 * batch get no call, while earlier ones have already been unlinked.
 */
package kd.fi.er.opplugin.billingpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.opplugin.billingpool.validator.BillingPoolDeleteStatusValidator;

/**
 * 票据池单据操作: 删除 
 */
public class BillingPoolDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * 加载实体对象所需字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field is loaded because the whole entity is handed to the invoice service and
        // costcompany is read from it.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BillingPoolDeleteStatusValidator());
    }

    /**
     * 事务提交之后操作
     *
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            try {
                this.updateInvoiceStatus(dataEntity);
            } catch (Exception exception) {
                // An unsuccessful response is already a KDBizException carrying the same prefix,
                // so its message then shows the prefix twice.
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
        }
    }

    /**
     * 更新发票状态
     *
     * @param dataEntity 票据池对象数据
     * @throws Exception 发送请求出现的异常
     */
    public void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        // 成本公司
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        // The cost company's primary key is passed as the organization argument.
        DeleteInvoiceRespParam response = InvoiceService.getInstanceService()
                .deleteRelationBetweenInvoiceAndBill(dataEntity, ErCommonUtils.getPk(costCompany), null);
        // The service's description is put into the exception text so the caller can see why the
        // unlink failed.
        if (!response.isSuccess()) {
            throw new KDBizException("update status fail:" + response.getDescription());
        }
    }
}
