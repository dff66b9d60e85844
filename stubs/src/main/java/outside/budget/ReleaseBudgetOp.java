// Stand-in for the budget system's "releasebudget" operation on a bill (an outside system): the budget that the bill
// holds is released, recorded in the store as a "budget_release" record (entity, billid, billno).
package outside.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.Store;

public class ReleaseBudgetOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject release = new DynamicObject(Store.type("budget_release"));
            release.set("entity", bill.getDataEntityType().getName());
            release.set("billid", bill.getPkValue());
            release.set("billno", bill.getString("billno"));
            Store.save(release);
        }
    }
}
