// Stand-in for the host platform's event argument when an operation's transaction fails.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntitys;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntitys) {
        this.operationKey = operationKey;
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
