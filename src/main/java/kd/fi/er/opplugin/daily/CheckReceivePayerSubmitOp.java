/*
 * Submit plugin that loads every field of the bill and adds a check-account validator and a
 * payer-account validator, so an error from either one stops the submit for that bill.
 */
package kd.fi.er.opplugin.daily;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.ErCheckAccountSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;

public class CheckReceivePayerSubmitOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loading all fields lets both validators read whatever they need without listing keys
        // here.
        OperateUtils.addAllFields(e,this.billEntityType,this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ErCheckAccountSubmitValidator());
        e.addValidator(new PayeraccountSubmitValidator());
    }
}
