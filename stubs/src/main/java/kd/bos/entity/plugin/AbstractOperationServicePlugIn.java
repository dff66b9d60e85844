// Stand-in for the host platform's op plug-in base: the operation engine sets its fields and calls its events.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta = new HashMap<>();
    private OperateOption option = OperateOption.create();
    protected OperationResult operationResult;

    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operationResult = operationResult;
    }

    /**
     * Gives a new, empty OperationContext on each call in this stub, unlike the platform, which
     * returns the context of the running operation.
     */
    public OperationContext getOperationContext() {
        return new OperationContext();
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
