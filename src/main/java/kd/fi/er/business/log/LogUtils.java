/*
 * Saves one data log per bill, holding its entity name, primary key, operation key and
 * description, remark, and a JSON snapshot of the bill.
 */
package kd.fi.er.business.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据数据日志：每张单据在操作各阶段的快照记入 er_datalog
 */
public class LogUtils {

    public static void insertDataLogBatch(DynamicObject[] bills, String opKey, String opDesc, String remark) {
        DynamicObject[] logs = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_datalog");
            log.set("formid", bills[i].getDataEntityType().getName());
            log.set("billid", bills[i].getPkValue());
            log.set("opkey", opKey);
            log.set("opdesc", opDesc);
            log.set("remark", remark);
            // The snapshot reflects the bill at the moment of the call.
            log.set("data", SerializationUtils.toJsonString(bills[i]));
            logs[i] = log;
        }
        // All logs go to a single save call, made after every snapshot is built.
        SaveServiceHelper.save(logs);
    }
}
