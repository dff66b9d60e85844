/*
 * Fills each saved record's expenseitemstr text field from its multi-value expenseitem field.
 * Before the save transaction, beginOperationTransaction passes every record to
 * setExpenseItemStrValue. That method gets the names as one string from getMultiBaseDataNames,
 * cuts the string to at most 200 characters and stores it. Save is also checked by
 * AmountFreedSaveValidator, and the plugin asks the platform to load the name field.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.er.validator.amount.control.AmountFreedSaveValidator;

public class AmountFreedSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new AmountFreedSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("name");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            setExpenseItemStrValue(dataEntity);
        }
    }

    private void setExpenseItemStrValue(DynamicObject dataEntity) {
        String baseDataNames = getMultiBaseDataNames(dataEntity, "expenseitem");
        // The text is cut to its first 200 characters. For example, a 205-character list keeps
        // characters 0 to 199, and the last name may be cut off partway.
        if (baseDataNames != null && baseDataNames.length() > 200) {
            baseDataNames = baseDataNames.substring(0, 200);
        }
        dataEntity.set("expenseitemstr", baseDataNames);
    }


    private String getMultiBaseDataNames(DynamicObject dataEntity, String propName) {
        // Each entry in the multi-value collection holds its selected record under fbasedataid.
        // The current locale's names are joined with commas, so items named A and B give "A,B". An
        // empty collection gives an empty string.
        DynamicObjectCollection coll = (DynamicObjectCollection) dataEntity.get(propName);
        String baseDataNames = coll.stream().map(obj -> obj
                        .getDynamicObject("fbasedataid")
                        .getLocaleString("name")
                        .getLocaleValue())
                .collect(Collectors.joining(","));
        return baseDataNames;
    }


}
