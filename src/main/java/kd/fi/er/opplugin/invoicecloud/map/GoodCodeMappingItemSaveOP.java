/*
 * Registers a uniqueness validator on the goods code mapping item save operation, so records that
 * fail its check are rejected before being saved.
 */
package kd.fi.er.opplugin.invoicecloud.map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.validator.invoicecloud.map.GoodCodeMappingItemUniqueValidator;

public class GoodCodeMappingItemSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 对数据的唯一性进行校验
        e.addValidator(new GoodCodeMappingItemUniqueValidator());
    }

}
