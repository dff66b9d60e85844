package kd.fi.er.ext.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;

/***
 * EAS集成:星瀚单据进行EAS网关预算检查
 */
public class BillCheckBudgetEASWithReturnOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded, because the bill is serialized for the gateway and isoverbudget
        // is written back onto it.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator sets isoverbudget from the reply, so later steps of the operation see the
        // updated flag.
        e.addValidator(new BillCheckBudgetEASWithReturnValidator());
    }
}
