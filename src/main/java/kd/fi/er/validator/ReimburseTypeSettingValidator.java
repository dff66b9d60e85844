/*
 * Applies the configured rule settings for reimbursement types and trip reasons to each entity. A
 * rule-info lookup returning null means there is nothing to check. Otherwise each missing-field
 * message from BillSettingRuleUtil.checkMustInput is added as a separate error.
 */
package kd.fi.er.validator;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;

/**
 * 报销类型、差旅事由的【规则设置】校验
 *
 */
public class ReimburseTypeSettingValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			BillSettingRuleInfo billSettingRuleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(extendedDataEntity.getDataEntity());
			// A null rule info skips the entity.
			if (billSettingRuleInfo != null) {
				List<String> checkMustInput = BillSettingRuleUtil.checkMustInput(extendedDataEntity, billSettingRuleInfo);
				if (! checkMustInput.isEmpty()) {
					checkMustInput.forEach(message -> {
						this.addErrorMessage(extendedDataEntity, message);
					});
				}
			}
		}
	}
}
