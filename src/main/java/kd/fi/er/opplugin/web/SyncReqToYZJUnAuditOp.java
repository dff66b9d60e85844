/*
 * On unaudit, once the transaction has finished, checks the same schedule record as the audit
 * plugin. If it is enabled, saves DELETE rows for each bill's latest PASS batch. No trip entry
 * rows are written here.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SyncReqToYZJUnAuditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(SyncReqToYZJUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("multitravelers");
        fieldKeys.add("travelers");
        fieldKeys.add("changetime");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This uses the same schedule gate as the audit plugin: a missing record or a false status
        // stops the hook.
        DynamicObject scheduleDO = SyncReqToYZJAuditOp.getScheduleDO();
        if (scheduleDO == null) {
            return;
        }
        boolean isenable = scheduleDO.getBoolean("status");
        if (!isenable) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            String billno = bill.getString("billno");
            // One timestamp per bill becomes both createtime and modifytime of that bill's DELETE
            // rows.
            Date date = new Date();
            ArrayList<DynamicObject> deletes = SyncReqToYZJAuditOp.buildDeleteDyn(billno, date);
            // Each bill's DELETE rows are saved in a separate call. A bill with no PASS rows saves
            // an empty array.
            SaveServiceHelper.save(deletes.toArray(new DynamicObject[0]));
        }
    }
}
