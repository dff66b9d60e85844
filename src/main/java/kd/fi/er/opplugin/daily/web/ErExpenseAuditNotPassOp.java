/*
 * Maintains the upstream and downstream tracking relations of bills through a BFTrackerEngine set
 * to the Save tracking type. The engine is created in initialize, adds its own fields during
 * property preparation, and computes relations at the start of the transaction. It then saves them
 * in three stages: before the transaction's work, at its end, and after it.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;

public class ErExpenseAuditNotPassOp extends AbstractOperationServicePlugIn {
    /**
     * Created in initialize; onPreparePropertys and every later stage use it, so initialize must
     * run first.
     */
    private BFTrackerEngine trankerEngine;

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        trankerEngine = new BFTrackerEngine(this.billEntityType,
                BFTrackerOpType.Save, this.operateMeta, this.getOperationContext());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("expenseamount");
        fieldKeys.add("currexpenseamount");

        fieldKeys.add("expeapproveamount");
        fieldKeys.add("expeapprovecurramount");

        // The reimbursed and loan-offset amounts are loaded only for er_dailyreimbursebill; the
        // null check skips them when the entity type is unknown.
        if (this.billEntityType != null && this.billEntityType.getName().equals("er_dailyreimbursebill")) {
            fieldKeys.add("reimbursedamount");
            fieldKeys.add("reimbursedcurramount");
            fieldKeys.add("accloanamount");
            fieldKeys.add("curraccloanamount");
        }
        // The engine appends whatever fields it needs to the same list.
        trankerEngine.preparePropertys(fieldKeys);
    }

    /**
     * 书写上下游追踪关系
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // execute must run on the entities before saveBeforeTrans; saveTrans and saveAfterTrans
        // follow in the later callbacks.
        trankerEngine.execute(e.getDataEntities());
        trankerEngine.saveBeforeTrans();
        
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        trankerEngine.saveTrans();
    }

    /**
     * 事务后保存上下游追踪关系
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        trankerEngine.saveAfterTrans();

    }
}
