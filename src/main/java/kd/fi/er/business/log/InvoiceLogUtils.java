package kd.fi.er.business.log;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票操作日志，记为 er_invoicelog 记录
 */
public class InvoiceLogUtils {

    public enum InvoiceOpType {
        NOTIFY_SHARE
    }

    /** 每张单据一条日志：操作类型、说明、单据编号和内容 */
    public static void insertLogBatch(InvoiceOpType opType, String description, Map<String, String> billNoToInfo) {
        SaveServiceHelper.save(billNoToInfo.entrySet().stream().map(entry -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
            log.set("optype", opType.name());
            log.set("description", description);
            log.set("billno", entry.getKey());
            log.set("info", entry.getValue());
            return log;
        }).toArray(DynamicObject[]::new));
    }
}
