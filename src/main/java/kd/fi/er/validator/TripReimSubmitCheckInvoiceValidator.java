/*
 * Deprecated validator whose validate is empty, so it adds no messages.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

@Deprecated
public class TripReimSubmitCheckInvoiceValidator extends AbstractValidator{	
    @Override
    public void validate() {
    }
}
