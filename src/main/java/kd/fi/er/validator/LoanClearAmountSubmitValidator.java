/*
 * On submit, requires each bill to have a company and then lets
 * LoanClearServiceHelper.validateCheckAmount decide whether the write-off amount exceeds the
 * reimbursement amount. It uses the field mapping given at construction and adds an error when the
 * helper returns false.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.loanclear.LoanClearServiceHelper;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

/**
 * @Description 提交时校验冲销金额不能大于报销金额
 */
public class LoanClearAmountSubmitValidator extends AbstractValidator {
    /**
     * Field mapping passed straight to the helper, so the validator itself reads no write-off
     * fields.
     */
    private WriteOffFields fields;

    public LoanClearAmountSubmitValidator(WriteOffFields fields) {
        this.fields = fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (dynamicObject.getDynamicObject("company") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                    "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                // Bills without a company skip the amount check, so they get only the company
                // message.
                continue;
            }
            boolean res = LoanClearServiceHelper.validateCheckAmount(dynamicObject, fields);
            if (!res) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("冲销金额不能大于报销金额。", "LoanClearAmountSubmitValidator_0", "fi-er-opplugin"));
            }
        }
    }
}
