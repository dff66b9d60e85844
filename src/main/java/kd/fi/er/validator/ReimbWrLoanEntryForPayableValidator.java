/*
 * Its validate body is empty, so no bill gets an error.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

public class ReimbWrLoanEntryForPayableValidator extends AbstractValidator {
    @Override
    public void validate() {
    }

}
