// Stand-in for the host platform's messages of one validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<String> promptFields = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public void addPromptField(List<String> fields) {
        promptFields.addAll(fields);
    }

    public List<String> getPromptField() {
        return promptFields;
    }

    public boolean isSuccess() {
        return errors.stream().allMatch(e -> e.getLevel() == kd.bos.entity.validate.ErrorLevel.Warning);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
