/*
 * Checks each selected statement record before payment. It must have isbalance equal to 1 and
 * billstatus C; otherwise a not-balanced or not-audited error is added. When the current user's
 * company has the pay-after-invoice setting equal to 1, the record's invoicestatus must also be 3
 * or 4 (partial or complete invoicing), or payment is refused.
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
 * 发票管控：报销单先开票后付款时校验。<br>
 *
 */
public class StatementPayAfterInvoiceValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String billStatus = dynamicObject.getString("billstatus");//单据状态
			String isBalance = dynamicObject.getString("isbalance");//是否对平
			// 校验已对平的记录
			if (StringUtils.isNotBlank(isBalance) && "1".equals(isBalance)) {
				// 单据状态：已审核
				if ("C".equals(billStatus)) {
					Long currentUserID = CommonServiceHelper.getCurrentUserID();
					// The setting is looked up for each record, but it depends only on the
					// logged-in user, so it is the same for every record in one run.
					Long companyId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
					// 报销单先开发票后付款=1:启用
					int enableValue = ErCommonUtils.getEnablePayAfterInvoice(companyId);
					if (enableValue == 1) {
						String invoicestatus = dynamicObject.getString("invoicestatus");//开票状态
						String statusStr = "3,4"; //部分开票、完成开票
						// String.contains against "3,4" accepts "3" or "4". A blank status, or for
						// example "2", gives the not-invoiced error.
						if (StringUtils.isBlank(invoicestatus) || !(statusStr.contains(invoicestatus)) ) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：未开票，不允许付款。","StatementPayAfterInvoiceValidator_0", "fi-er-opplugin", new Object[0]));
						}
					}
				} else {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：选中记录未审核，不能完成付款。", "StatementPayAfterInvoiceValidator_1",
							"fi-er-opplugin", new Object[0]));
				}
			}else {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("失败原因：选中记录未对平，不能完成付款。", "StatementPayAfterInvoiceValidator_2",
						"fi-er-opplugin", new Object[0]));
			}
		}
	}
}
