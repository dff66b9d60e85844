/*
 * Handles the close-bill operation. `onPreparePropertys` asks for expense-entry, contract-entry
 * and header fields, then adds the rest through `OperateUtils.addAllFields`, so these properties
 * are available to the later event. Before the transaction, a "closebill" operation key passes the
 * whole batch of bills to `PublicBillUtil.closebill`. Any other operation key leaves the bills
 * untouched.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.OperateUtils;

public class CloseBillOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The key list is changed in place. Properties named here are loaded onto the bills the
        // operation works on.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("expenseentryentity.expnonpayamount");
        fieldKeys.add("expenseentryentity.sourcebillid");
        fieldKeys.add("expenseentryentity.wbsrcbillid");
        fieldKeys.add("expenseentryentity.wbsrcbilltype");
        fieldKeys.add("expenseentryentity.applyprojectno");
        fieldKeys.add("expenseentryentity.expeapprovecurramount");
        fieldKeys.add("billstatus");
        fieldKeys.add("notpayamount");
        fieldKeys.add("contractentry.id");
        fieldKeys.add("contractentry.contractsid");
        fieldKeys.add("contractentry.contractnonpayamount");
        fieldKeys.add("frameworkcontract");
        fieldKeys.add("contractcurrwriteoff");
        fieldKeys.add("contractentry.oricontractnonpayamount");
        fieldKeys.add("contractwriteoff");
        // Runs after the explicit keys, adding whatever `OperateUtils` derives from the entity
        // type and the operation metadata.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 操作标识：closebill
        if ("closebill".equals(e.getOperationKey())) {
            // All selected bills are handed over in one call rather than one by one.
            DynamicObject[] dataEntities = e.getDataEntities();
            PublicBillUtil.closebill(dataEntities);
        }
    }
}
