/*
 * Stamps the current time into modifytime as the operation transaction begins. After the
 * transaction, it hands the operation type, entity name and processed entities to
 * SyncReimburseExpense.syncAfterOperation.
 */
package kd.fi.er.opplugin.web;

import java.util.Arrays;
import java.util.Date;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.task.report.SyncReimburseExpense;

public class DataSyncPlugin extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(DataSyncPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first entity's type is checked for modifytime, so every entity in the batch is
        // assumed to share it; an empty batch is skipped.
        if (e.getDataEntities().length > 0
                && e.getDataEntities()[0].getDynamicObjectType().getProperties().containsKey("modifytime")) {
            Arrays.stream(e.getDataEntities()).forEach(dataEntity -> dataEntity.set("modifytime", new Date()));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String entityName = this.billEntityType.getName();
        // The type comes from the operation metadata, not from the operation key.
        String type = (String) this.operateMeta.get("type");

        SyncReimburseExpense.syncAfterOperation(type, entityName, e.getDataEntities());
    }
}
