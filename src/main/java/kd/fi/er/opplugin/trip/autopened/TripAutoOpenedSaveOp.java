/*
 * Keeps each service provider unique among er_autoopened records on save. The validator reads
 * servers from the first data entity in the batch. It reports an error when another record with a
 * different id already has the same servers value.
 */
package kd.fi.er.opplugin.trip.autopened;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripAutoOpenedSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("servers");
        fieldKeys.add("companynum");
        fieldKeys.add("companyname");
        fieldKeys.add("approvaltype");
        fieldKeys.add("tripadminuser");
        fieldKeys.add("orderstatusaddr");
        fieldKeys.add("billstatus");
        fieldKeys.add("channelid");
        fieldKeys.add("channelkeys");
        fieldKeys.add("openedstatus");
        fieldKeys.add("syncadminstatus");
        fieldKeys.add("enableservers");
        // The id is loaded so the validator can leave the record being saved out of the duplicate
        // query.
        fieldKeys.add("id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // An empty batch has nothing to check, so validation returns without errors.
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // Only dataEntities[0] is checked, so the error can only be attached to that
                // entity.
                Object servers = dataEntities[0].getValue("servers");
                // Leaving out the record's own id lets an existing record be saved again with its
                // unchanged provider.
                boolean exists = QueryServiceHelper.exists("er_autoopened", new QFilter[]{
                        new QFilter("servers","=",servers),
                        new QFilter("id","!=",dataEntities[0].getValue("id")),
                });
                if(exists){
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("当前服务商已存在，不允许保存。", "TripAutoOpenedSaveOp_1", "fi-er-opplugin", new Object[0]));
                }

            }
        });
    }

}
