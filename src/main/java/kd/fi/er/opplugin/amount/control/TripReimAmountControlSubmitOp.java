/*
 * Submit plugin for trip reimbursement bills. It loads every field of the bill through
 * OperateUtils.addAllFields so TripReimAmountControlValidate can read any property.
 */
package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.amount.control.TripReimAmountControlValidate;

public class TripReimAmountControlSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //批量添加字段
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Unlike the daily variant, this validator is built without the bill's entity type.
        e.addValidator(new TripReimAmountControlValidate());
    }
}
