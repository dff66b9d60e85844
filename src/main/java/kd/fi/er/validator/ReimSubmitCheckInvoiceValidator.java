/*
 * Its validate body is empty, so no bill ever gets an error.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单提交校验发票
 */
@Deprecated
public class ReimSubmitCheckInvoiceValidator extends AbstractValidator {

	@Override
	public void validate() {
	}

}
