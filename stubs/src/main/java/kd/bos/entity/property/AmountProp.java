// Stand-in for the host platform's amount field: a property holding decimal values, with its allowed range.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public class AmountProp extends DynamicProperty implements IValidatorHanlder {

    private String dataScope;
    private BigDecimal max;
    private BigDecimal min;

    public AmountProp(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty getCompareProp() {
        return this;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }
}
