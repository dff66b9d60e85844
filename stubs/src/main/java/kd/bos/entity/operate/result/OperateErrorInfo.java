// Stand-in for the host platform's message of an operation about one record.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;
    private final int dataEntityIndex;

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level, int dataEntityIndex) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
        this.dataEntityIndex = dataEntityIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getErrorLevel() {
        return level.name();
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
