/*
 * Adds a localized error to each bill entity whose billpooltype reference is empty, and keeps
 * checking the rest, so one bad entity does not stop the others from being validated.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillingPoolBaseValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillingPoolBaseValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] billEntitys = this.getDataEntities();
		for (ExtendedDataEntity billEntity : billEntitys) {
			DynamicObject srcBill = (DynamicObject) billEntity.getDataEntity();
			// Only a null reference counts as missing; the fields of a set reference are not
			// examined.
			if (null == srcBill.getDynamicObject("billpooltype")) {
				this.addErrorMessage(billEntity,
						ResManager.loadKDString("请选择账单类型。", "BillingPoolBaseValidator_0", "fi-er-formplugin"));
			}
		}
	}
}
