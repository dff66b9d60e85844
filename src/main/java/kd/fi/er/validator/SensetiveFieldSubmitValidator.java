/*
 * Checks the sensitive fields tied to each bill's business item on submit. A bill is skipped when
 * its business item key is null or 0, or when FeeStandardHelper.getSensetiveField returns no
 * entries. Otherwise checkSensetive runs, and when it returns false, every entry it placed in the
 * OutValue becomes a separate error.
 */
package kd.fi.er.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用项目上敏感属性字段提交时检查
 *
 */
public class SensetiveFieldSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if(dataEntities.length == 0) return;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// The business item key is read from the bizitem value through ErCommonUtils.getPk,
			// and both null and 0 mean no item.
			Long bizitem = ErCommonUtils.getPk(bill.get("bizitem"));
			if (bizitem == null || bizitem.equals(0L)) {
				continue;
			}
			Map<String, String> sensetiveMap = FeeStandardHelper.getSensetiveField(bizitem);
			// An empty sensitive field map skips only this bill; later bills in the
			// batch are still checked.
			if (sensetiveMap == null || sensetiveMap.size() == 0)
				continue;
			// The list in this holder is read only when checkSensetive returns false. Each element
			// is turned into error text with toString.
			OutValue<List> outValue = new OutValue<>();
			if (!FeeStandardHelper.checkSensetive(bill, sensetiveMap, outValue)) {
				for (Object s : outValue.get()) {
					this.addErrorMessage(dataEntity, s.toString());
				}
			}
		}

	}
}
