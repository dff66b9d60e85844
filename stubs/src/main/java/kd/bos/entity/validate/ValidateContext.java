// Stand-in for the host platform's context of a validation run: the entity type, the records and the operation.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType subEntityType;
    private final ExtendedDataEntitySet extendedDataEntitySet;
    private final String operateKey;
    private final String operateType;

    public ValidateContext(MainEntityType subEntityType, ExtendedDataEntitySet extendedDataEntitySet, String operateKey, String operateType) {
        this.subEntityType = subEntityType;
        this.extendedDataEntitySet = extendedDataEntitySet;
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        return extendedDataEntitySet;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The stand-in has no form metadata: the operation's name is its key. */
    public String getOperateName() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
