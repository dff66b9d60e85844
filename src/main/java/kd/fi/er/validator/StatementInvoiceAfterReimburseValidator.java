/*
 * Checks each selected statement record before it is marked as invoiced: an error is added unless
 * isbalance is 1 or 3 and billstatus is C. For a C record it also reads the
 * invoice-after-reimbursement setting of the current user's company. When that setting is 1, a
 * record whose allorderbase.isapprove flag is false is rejected.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 发票管控：差旅费报销单完成开票时校验。<br>
 *
 */
public class StatementInvoiceAfterReimburseValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String isBalance = dynamicObject.getString("isbalance");
    		// A blank value, or any other value such as "2", goes to the final else and gets the
    		// not-balanced error.
    		if (StringUtils.isNotBlank(isBalance) && ("1".equals(isBalance) || "3".equals(isBalance))) {//单据已对平
    			String billStatus = dynamicObject.getString("billstatus");
    			if ("C".equals(billStatus)){
    				// 差旅费报销单先报销后开票：报销单未审批通过，不能完成开票申请
    				Long currentUserID = CommonServiceHelper.getCurrentUserID();
    				// The company comes from the logged-in user, not from the record, so all
    				// records in one call are judged by the same company setting.
    				Long companyId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
    				int enableValue = ErCommonUtils.getEnableInvoiceAfterReimburse(companyId);
    				boolean isAudit = dynamicObject.getBoolean("allorderbase.isapprove");
    				if (!isAudit && 1 == enableValue) {
    					this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：差旅报销单还未审批通过，不能完成开票申请。", "StatementInvoiceAfterReimburseValidator_0", "fi-er-opplugin", new Object[0]));
    				}	
    			} else {
    				this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：选中记录未审核，不能完成开票。", "StatementInvoiceAfterReimburseValidator_1", "fi-er-opplugin", new Object[0]));
    			}
    		} else {
    			this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：选中记录未对平，不能完成开票。", "StatementInvoiceAfterReimburseValidator_2", "fi-er-opplugin", new Object[0]));
            }
        }	
	}
}
