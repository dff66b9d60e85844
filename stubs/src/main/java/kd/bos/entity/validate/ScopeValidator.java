// Stand-in for the host platform's range check of a number field: each value must lie within the field's min and max.
package kd.bos.entity.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;

public class ScopeValidator extends AbstractValidator {

    private final AmountProp compareProp;
    private final String fieldKey;

    public ScopeValidator(IDataEntityProperty compareProp, String fieldKey, String description) {
        this.compareProp = (AmountProp) compareProp;
        this.fieldKey = fieldKey;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity row : getDataEntities()) {
            Object value = row.getDataEntity().get(fieldKey);
            if (value == null || "".equals(value)) {
                continue;
            }
            BigDecimal amount = new BigDecimal(value.toString());
            if (amount.compareTo(compareProp.getMin()) < 0 || amount.compareTo(compareProp.getMax()) > 0) {
                addMessage(row, String.format("%s的值%s超出范围%s。", fieldKey, amount.toPlainString(), compareProp.getDataScope()), getErrorLevl());
                getValidateResult().getPromptField().add(fieldKey);
            }
        }
    }
}
