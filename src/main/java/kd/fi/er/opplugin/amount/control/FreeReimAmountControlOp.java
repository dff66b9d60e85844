/*
 * Runs the freeze and unfreeze operations on records that carry an auditstatus field. The
 * validator only lets unfreeze act on records with status "3" and freeze act on records with
 * status "1". Inside the transaction the status is flipped: freeze writes 3, unfreeze writes 1.
 * The current user and time are stamped as modifier and modifytime, and all records are saved. The
 * four fields loaded in onPreparePropertys are exactly the ones these steps read or write.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FreeReimAmountControlOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded: the validator reads auditstatus, and the transaction writes
        // auditstatus, modifier and modifytime before saving.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The operation key picks the rule. For any key other than unfreeze or freeze, no
                // error is added.
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String auditstatus = dataEntity.getDataEntity().getString("auditstatus");
                    switch (operateKey){
                        case "unfreeze":
                            // Going by the error text, status "3" marks a frozen record.
                            // Unfreezing a record whose status is "1" records an error for that
                            // record.
                            if(!"3".equals(auditstatus)){
                                this.addErrorMessage(dataEntity,ResManager.loadKDString("只能解冻已冻结的数据。","FreeReimAmountControlOp_1",
                                        "fi-er-opplugin"));
                            }
                            break;
                        case "freeze":
                            // Going by the error text, status "1" marks an audited record, and
                            // only such records may be frozen.
                            if(!"1".equals(auditstatus)){
                                this.addErrorMessage(dataEntity,ResManager.loadKDString("只能冻结已审核的数据。","FreeReimAmountControlOp_2",
                                        "fi-er-opplugin"));
                            }
                            break;
                        default:
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // Each record's new status and its modifier and modify time are set together in one loop
        // pass. For example, freeze moves a record from 1 to 3.
        switch (operationKey){
            case "unfreeze":
                for (DynamicObject item : dataEntities) {
                    item.set("auditstatus",1);
                    item.set("modifier", RequestContext.get().getUserId());
                    item.set("modifytime", new Date());
                }
                break;
            case "freeze":
                for (DynamicObject item : dataEntities) {
                    item.set("auditstatus",3);
                    item.set("modifier", RequestContext.get().getUserId());
                    item.set("modifytime", new Date());
                }
                break;
            default:
        }
        // The save runs whatever the operation key is, inside the operation's transaction.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
