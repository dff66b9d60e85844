// Stand-in for the host platform's validator base: the engine hands it the records and collects its messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import java.util.HashSet;
import java.util.Set;
import kd.bos.entity.ExtendedDataEntitySet;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    protected final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    /** The host would put the bill number before each message; the stand-in's messages never carry it. */
    public void setAddBillNoForContent(boolean addBillNo) {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** A message without a level takes the validator's own level (an error unless set). */
    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, getErrorLevl());
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getBillPkId(), message, level, dataEntity.getDataEntityIndex()));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
    private String operateType;
    private String operationName;
    private ErrorLevel errorLevel = ErrorLevel.Error;
    private Object validation;
    private ExtendedDataEntitySet extendedDataEntitySet;
    protected ValidateContext validateContext;

    public ErrorLevel getErrorLevl() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    /** The stand-in's validators need no setup from form metadata. */
    public void initialize() {
    }

    public void initializeConfiguration() {
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /** The operation's name as shown to the user; the stand-in has no form metadata, so by default it is the key. */
    public String getOperationName() {
        return operationName != null ? operationName : operateKey;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /** The fields the validator reads; the stand-in loads whole records, so this only collects names. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void setExtendedDataEntitySet(ExtendedDataEntitySet extendedDataEntitySet) {
        this.extendedDataEntitySet = extendedDataEntitySet;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public Object getValidation() {
        return validation;
    }

    public void setValidation(Object validation) {
        this.validation = validation;
    }

    public ValidatePriority getValidatePriority() {
        return ValidatePriority.Normal;
    }
}
