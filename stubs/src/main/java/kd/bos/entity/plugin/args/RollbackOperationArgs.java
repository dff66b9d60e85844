// Stand-in for the host platform's event argument when an operation's transaction is rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationEventArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
