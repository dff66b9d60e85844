/*
 * Blocks deletion of billing pool records by status, source and downstream vouchers, unless the
 * operation carries er_skipCheckStatus set to true. Each selected record is checked on its own and
 * gets its own error message.
 */
package kd.fi.er.opplugin.billingpool.validator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *     单据删除校验
 */
public class BillingPoolDeleteStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity:dataEntities) {
            //可通过操作参数跳过状态判断
            boolean needCheck = true;
            OperateOption option = this.getOption();
            // A missing variable, or any value other than "true" (case ignored by
            // Boolean.parseBoolean), keeps the check on.
            if(option.containsVariable("er_skipCheckStatus")){
                String skipCheckStatus = option.getVariableValue("er_skipCheckStatus");
                needCheck = !Boolean.parseBoolean(skipCheckStatus);
            }
            /** 单据中的单据状态，为草稿或废弃；来源为：内置单据
             * 已下游启动或已被引用的记录，不可删除 **/
            if(needCheck){
                validateStatusAndFrom(extendedDataEntity);
            }
        }
    }
    private void validateStatusAndFrom(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String status = dataEntity.getString("billstatus");
        String invoiceFrom = dataEntity.getString("invoicefrom");
        DynamicObjectCollection voucherEntity = dataEntity.getDynamicObjectCollection("voucherentity");
        // Read as (status is neither A nor H and source is not "10") or voucher rows exist. For
        // example, status A with no voucher rows passes, status C with source "10" and no rows
        // passes, and any record with voucher rows fails.
        if(! (status.equalsIgnoreCase("A") || status.equalsIgnoreCase("H")) && !invoiceFrom.equalsIgnoreCase("10") || !voucherEntity.isEmpty()){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能删除暂存和废弃且无下游单据的数据。", "BillingPoolDeleteStatusValidator_0", "fi-er-opplugin", new Object[0]));
        }
    }
}
