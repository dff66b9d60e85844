/*
 * Registers an ErBillCheckOrgDisableSubmitValidator for the operation, built with the
 * EntityTypeEnum that ErEntityTypeUtils resolves from the bill entity's name. The enum is passed
 * on as returned, without a null check.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.validator.ErBillCheckOrgDisableSubmitValidator;

/**
 * Description:报销单提交操作启用禁用校验插件
 * 
 */
public class ErBillCheckOrgValidBySubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		String entityType = this.billEntityType.getName();
		EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);

		e.addValidator(this.getCheckOrgValidator(typeEnum));
	}

	private ErBillCheckOrgDisableSubmitValidator getCheckOrgValidator(EntityTypeEnum typeEnum) {
		return new ErBillCheckOrgDisableSubmitValidator(typeEnum);
	}
}
