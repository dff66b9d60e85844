/*
 * Registers BillCheckBudgetEASValidator on a bill operation, asking first for every bill field to
 * be loaded so the EAS budget check can build its target JSON from them.
 */
package kd.fi.er.ext.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;

/***
 * EAS集成:星瀚单据进行EAS网关预算检查
 */
public class BillCheckBudgetEASOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    /**
     * Registered here so the check runs as part of this operation's validation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillCheckBudgetEASValidator());
    }
}
