// Stand-in for the host platform's validation messages of an operation.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import java.util.stream.Collectors;

public class ValidateResultCollection {

    private final List<OperateErrorInfo> errors;

    public ValidateResultCollection(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    public String getMessage() {
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
    }
}
