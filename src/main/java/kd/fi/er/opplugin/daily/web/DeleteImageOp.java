/*
 * After the operation's transaction, deletes the image named by each bill's imageno through the
 * business-layer ImageServiceHelper, on behalf of the current user; onPreparePropertys makes sure
 * imageno and billno are loaded.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ImageServiceHelper;

public class DeleteImageOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("imageno");
        fieldKeys.add("billno");
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){
            // imageno is passed exactly as read, including when empty, and
            // ImageServiceHelper.deleteImage handles that case.
            String imgNo = bill.getString("imageno");
            String userName = CommonServiceHelper.getCurrentUserName();
            ImageServiceHelper.deleteImage(imgNo, userName);
        }

    }
}
