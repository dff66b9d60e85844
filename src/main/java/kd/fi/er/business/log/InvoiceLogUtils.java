/*
 * Writes invoice operation logs, one row per entry of the given map.
 */
package kd.fi.er.business.log;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票操作日志，记入 er_invoicelog
 */
public class InvoiceLogUtils {

    /** 发票操作类型 */
    public enum InvoiceOpType {
        NOTIFY_SHARE
    }

    /** 每张单据一条日志：单据编号、操作类型、说明与内容 */
    public static void insertLogBatch(InvoiceOpType opType, String desc, Map<String, String> logInfos) {
        for (Map.Entry<String, String> info : logInfos.entrySet()) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
            log.set("billno", info.getKey());
            log.set("optype", opType.name());
            log.set("description", desc);
            log.set("content", info.getValue());
            // Each log is saved on its own, so a failure partway leaves earlier rows stored. The
            // map's key is the bill number and its value is the log content.
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
