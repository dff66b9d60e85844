/*
 * Visits each submitted entity, but the loop body is empty, so no entity ever gets an error.
 */
package kd.fi.er.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReverseBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = getDataEntities();
		for (ExtendedDataEntity entity : dataEntitys) {

		}
	}// end validate

}
