/*
 * Warns when a contract-type bill carries no contract ledger rows. For each bill it reads the
 * relation-contract parameter of the bill's company. Only when that value is "1" and the bill type
 * defines both contractentry and ispush does it decide whether the bill needs contracts: a
 * contract cost-estimate or prepayment bill that was not pushed, or any contract public
 * reimbursement bill. Such a bill with an empty contract entry gets a warning, unless an
 * error-level message is already recorded.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidatePriority;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class PublicReimContractEntryValidator extends AbstractValidator {
	
	/**
	 * Running last means the other validators' errors are already in validateResult when the check
	 * below looks for them.
	 */
	public ValidatePriority getValidatePriority() {
		return ValidatePriority.Last;
	}
	
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();

            String relationcontract = SystemParamterUtil.getRelationContract(ErCommonUtils.getPk(bill.getDynamicObject("company")));

            DataEntityPropertyCollection collection = bill.getDataEntityType().getProperties();
            String entityId = bill.getDynamicObjectType().getName();
            if(("1").equals(relationcontract) && collection.containsKey("contractentry") && collection.containsKey("ispush")) {
                // Stays false for every other entity type, and also for a cost-estimate or
                // prepayment bill created by a push, so those bills never need contract rows.
                boolean condition = false;
                //申请单
                if (collection.containsKey("relatedbiz") && ErEntityTypeUtils.isCostEstimateBill(entityId)
                        && "biztype_contract".equals(bill.get("relatedbiz")) && !bill.getBoolean("ispush")) {
                    condition = true;
                //预付单
                }else if (collection.containsKey("detailtype") && ErEntityTypeUtils.isPrePayBill(entityId)
                        && "biztype_contract".equals(bill.get("detailtype")) && !bill.getBoolean("ispush")) {
                    condition = true;
                //付款报销单
                }else if (collection.containsKey("detailtype") && ErEntityTypeUtils.isPublicReimburseBill(entityId)
                        && "biztype_contract".equals(bill.get("detailtype"))) {
                    condition = true;
                }
                DynamicObjectCollection contractList = bill.getDynamicObjectCollection("contractentry");
                if (condition && (contractList == null || contractList.size() == 0)) {
                    // 已有错误信息时不再添加提示
                    boolean exist = validateResult.getAllErrorInfo().stream().anyMatch(m -> ErrorLevel.Error.name().equals(m.getErrorLevel()));
                    if (!exist){
                        addMessage(dataEntity, ResManager.loadKDString("关联合同分录未添加合同台账", "PublicReimContractEntryValidator_1", "fi-er-opplugin", new Object[0]), ErrorLevel.Warning);
                    }
                }
            }
        }
    }
}
