/*
 * Allows stakeholder change bills to be submitted only when their status code is A or D, and adds
 * an error to any other bill.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class StakeHolderChangeBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String billStatus = dynamicObject.getString("billstatus");
			// A null status fails both comparisons, so such a bill also gets the error. The
			// message text says only staged or rejected data may be submitted.
			if (!"A".equals(billStatus)
					&& !"D".equals(billStatus)){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存或审核未通过的数据才允许提交。", "TripReqSubmitValidator_15", "fi-er-opplugin"));
			}
		}
	}

}
