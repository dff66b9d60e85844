/*
 * Performs no checks: validate is empty, so it never adds messages.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

public class TripReimAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
