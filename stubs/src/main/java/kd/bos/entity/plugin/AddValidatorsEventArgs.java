// Stand-in for the host platform's event in which op plug-ins add validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();
    private final DynamicObject[] dataEntities;

    public AddValidatorsEventArgs() {
        this(new DynamicObject[0]);
    }

    public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
