/*
 * Handles invoice status when an expense bill is deleted. On success the linked invoices are set
 * to unused. If the operation is rolled back, getRollbackStatus picks the status they return to
 * from the bill's status. updateInvoiceStatus first runs the parent update, then asks
 * InvoiceService to remove the link between invoice and bill, and reports only the delete call's
 * error code. rollbackOperation calls the parent only when the rollback status differs from the
 * target status.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * @description: 单据删除的插件
 */
public class BillDeletePlugin extends BillOpPlugin {

    /**
     * 执行成功状态为未使用
     */
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    /**
     * 回滚发票状态，按单据状态决定回滚到已提交还是未使用
     */
    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        // A null or unmatched billstatus falls through to the last branch and yields unused,
        // because equals is called on the enum's string and never on billStatus.
        String billStatus = dataEntity.getString("billstatus");
        if (ErBillStatusEnum.A.toString().equals(billStatus)) {
            return InvoiceStatusEnum.submitted;
        } else if (ErBillStatusEnum.H.toString().equals(billStatus)) {
            return InvoiceStatusEnum.unused;
        } else if (ErBillStatusEnum.D.toString().equals(billStatus)) {
            // For status D the result depends on the shared unsubmit setting. With it on, the
            // rollback and target statuses are both unused, so rollbackOperation returns early.
            if (ErStdConfig.isSetInvoiceStatusUnusedWhenUnsubmit()) {
                return InvoiceStatusEnum.unused;
            }
            return InvoiceStatusEnum.submitted;
        } else {
            return InvoiceStatusEnum.unused;
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntitys();
        // Only the first entity's status is checked, and it decides for the whole batch. For
        // example, a first bill in status H gives unused, which equals the unused target, so the
        // parent rollback is skipped. An empty array always goes to the parent.
        if (dataEntities.length > 0 && (getTargetStatus().getValue() == getRollbackStatus(dataEntities[0]).getValue())) {
            return;
        }
        super.rollbackOperation(e);
    }

    /**
     * 调用发票接口删除发票与单据的关联
     */
    @Override
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        // The parent update runs first and its response is discarded. billEntityName, icpId,
        // operationId and isAsyncOperation used below are inherited fields that this class does
        // not set.
        super.updateInvoiceStatus(dataEntity, taxRegNum);
        DeleteInvoiceReqParam request = new DeleteInvoiceReqParam();
        BillOperationInfo billOperationInfo = new BillOperationInfo();
        billOperationInfo.setBillId(dataEntity.getLong("id"));
        billOperationInfo.setBillNumber(dataEntity.getString("billno"));
        billOperationInfo.setBillMetadataNumber(billEntityName);
        billOperationInfo.setIcpId(icpId);
        billOperationInfo.setOperationId(operationId);
        billOperationInfo.setAsync(isAsyncOperation);

        billOperationInfo.setOrgId(getInvoiceOrgDO(dataEntity));
        request.setBillOperationInfo(billOperationInfo);
        DeleteInvoiceRespParam delRespParam = InvoiceService.getInstanceService().deleteRelationBetweenInvoiceAndBill(request, dataEntity, ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity)), null);
        // 以删除结果的错误码作为返回
        UpdateInvoiceStatusRespParam respParam = new UpdateInvoiceStatusRespParam();
        // Only the error code is copied, so callers see the delete call's outcome through the
        // status-update response type.
        respParam.setErrcode(delRespParam.getErrcode());
        return respParam;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("删除","BillDeletePlugin_0", "fi-er-opplugin");
    }

}
