/*
 * Submit plugin for daily reimbursement bills. It loads every field of the bill through
 * OperateUtils.addAllFields and registers DailyReimAmountControlValidate.
 */
package kd.fi.er.opplugin.amount.control;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.amount.control.DailyReimAmountControlValidate;

public class DailyReimAmountControlSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //批量添加字段
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator gets the bill's entity type when it is built. Loading every field
        // beforehand lets it read any property of the bill.
        e.addValidator(new DailyReimAmountControlValidate(this.billEntityType));
    }
}
