/*
 * Registers BillCheckBudgetXKValidator on a bill operation after asking for all fields of the bill
 * to be loaded.
 */
package kd.fi.er.ext.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.OperateUtils;

/***
 * 星空单据进行预算检查
 */
public class BillCheckBudgetXKOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(BillCheckBudgetXKOp.class);

    /**
     * Adds every field of billEntityType to the fields loaded for the operation, so the validator
     * can read any of them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillCheckBudgetXKValidator());
    }
}
