// Stand-in for the host platform's messages of one validator.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public boolean isSuccess() {
        return errors.stream().allMatch(e -> e.getLevel() == kd.bos.entity.validate.ErrorLevel.Warning);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
