/*
 * Keeps the er_reimburseexpense report table in step with bills after an operation. Each bill's
 * old report lines are deleted by bill id and form id. One line per expense entry is then rebuilt
 * from the current bill, except after unaudit or delete.
 */
package kd.fi.er.business.task.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销费用报表数据同步：单据操作后按费用明细重建其报表行（er_reimburseexpense），反审核、删除后移除
 */
public class SyncReimburseExpense {

    public static void syncAfterOperation(String operationType, String entityName, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Deleting first means repeated runs leave exactly one line per entry rather than
            // stacking copies.
            DeleteServiceHelper.delete("er_reimburseexpense", new QFilter("billid", "=", bill.getPkValue()).and("formid", "=", entityName).toArray());
            if ("unaudit".equals(operationType) || "delete".equals(operationType)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
                DynamicObject line = BusinessDataServiceHelper.newDynamicObject("er_reimburseexpense");
                line.set("formid", entityName);
                line.set("billid", bill.getPkValue());
                line.set("billno", bill.getString("billno"));
                line.set("billstatus", bill.getString("billstatus"));
                line.set("company", bill.get("company"));
                line.set("expenseitem", row.get("expenseitem"));
                line.set("expenseamount", row.getBigDecimal("expenseamount"));
                line.set("modifytime", bill.get("modifytime"));
                // Each line is saved in its own call, one save per expense entry.
                SaveServiceHelper.save(new DynamicObject[]{line});
            }
        }
    }
}
