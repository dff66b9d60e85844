/*
 * Attaches TripExpenseItemSaveValidator to the operation after the superclass has added its own
 * validators, and overrides nothing else.
 */
package kd.fi.er.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.validator.TripExpenseItemSaveValidator;

public class TripExpenseItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TripExpenseItemSaveValidator());
    }


}
