/*
 * Immutable outcome of pool generation: a success flag, an error message and the list of
 * PoolRelation entries. Each getter returns the value exactly as it was passed to the constructor.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;

/**
 * 生成账单池记录的结果
 */
public class PoolResultModel {

    private final boolean success;
    private final String errorMsg;
    private final List<PoolRelation> poolRelation;

    public PoolResultModel(boolean success, String errorMsg, List<PoolRelation> poolRelation) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.poolRelation = poolRelation;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<PoolRelation> getPoolRelation() {
        return poolRelation;
    }
}
