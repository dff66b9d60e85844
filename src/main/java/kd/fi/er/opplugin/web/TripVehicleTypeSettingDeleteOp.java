/*
 * Blocks deletion of four preset vehicle type settings. The plugin loads each entity's id, and a
 * validator reports an error on any entity whose id appears in a fixed list.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class TripVehicleTypeSettingDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads id, so it must be loaded for the entities being deleted.
        e.getFieldKeys().add("id");
    }

    /**
     * Ids of the preset records, filled once in the static block and compared as strings with each
     * entity's id after toString.
     */
    private static final List<String> notDelIdList = Lists.newArrayListWithCapacity(4);
    static {
        notDelIdList.add("1502916474564575232");
        notDelIdList.add("1502916072498593792");
        notDelIdList.add("1502911218623512576");
        notDelIdList.add("1502916845324270592");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for(int i = 0; i < dataEntities.length; i++) {
                    ExtendedDataEntity dataEntity = dataEntities[i];
                    String id = dataEntity.getValue("id").toString();
                    if (notDelIdList.contains(id)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("预置数据不可删除。", "TripVehicleTypeSettingDeleteOp_0", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
