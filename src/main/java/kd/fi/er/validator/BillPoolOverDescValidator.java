/*
 * Validator requiring an excess description on each invoice entry marked for excess reimbursement.
 * It reads isexcessreim and excessdesc from the invoiceentry grid, which preparePropertys asks the
 * framework to load.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 发票分录超额报销时必须填写超额说明
 */
public class BillPoolOverDescValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> properties = super.preparePropertys();
        properties.add("invoiceentry.isexcessreim");
        properties.add("invoiceentry.excessdesc");
        return properties;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (collection == null || collection.size() <= 0) {
                continue;
            }
            // The entry type is checked once, using the first row. If it has no isexcessreim
            // property, no row is checked and the bill passes.
            boolean hasProperty = ((DynamicObject) collection.get(0)).getDataEntityType().getProperties().containsKey("isexcessreim");
            for (DynamicObject entry : collection) {
                if (hasProperty) {
                    boolean allowOver = entry.getBoolean("isexcessreim");
                    // Each marked row with a blank description adds a message, so two such rows
                    // give the bill two identical messages.
                    if (allowOver && StringUtils.isBlank(entry.getString("excessdesc"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写超额说明。",
                                "BillPoolOverDescValidator_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
