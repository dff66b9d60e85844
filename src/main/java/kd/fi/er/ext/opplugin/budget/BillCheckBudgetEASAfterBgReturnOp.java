/*
 * Registers the EAS after-budget-return check on a bill operation: it asks for every bill field to
 * be loaded, then attaches BillCheckBudgetEASAfterBgReturnValidator, which makes the gateway call.
 */
package kd.fi.er.ext.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;

/***
 * EAS集成:星瀚单据进行EAS网关预算检查
 */
public class BillCheckBudgetEASAfterBgReturnOp extends AbstractOperationServicePlugIn {
    /**
     * Adds every field of billEntityType to the fields loaded for the operation, so the validator
     * can read any of them when it builds the JSON.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillCheckBudgetEASAfterBgReturnValidator());
    }
}
