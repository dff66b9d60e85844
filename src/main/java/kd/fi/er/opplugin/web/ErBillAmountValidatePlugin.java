/*
 * Adds amount checks, invoice-change flagging and stage-by-stage data logging to bill operations.
 * Field preparation loads the amount, balance and invoice fields that the validators and hooks
 * read, and AmounRangeValidator and BillAmountCheckValidator then check the bills. Before the
 * transaction, each bill is logged and its limit marks are cleared. At the start of the
 * transaction, save, saveapprove and submit on trip, daily and public reimbursement bills
 * recompute isinvoicemodified from the invoice rows. The same log call runs again at the
 * transaction's end and after it, each record tagged with the hook that wrote it.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.BillAmountCheckValidator;
import kd.fi.er.validator.amount.control.AmounRangeValidator;

import org.apache.commons.lang3.StringUtils;

public class ErBillAmountValidatePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Keys added to this list are loaded onto the entities; without
        // invoiceentry.invoiceischange and isinvoicemodified, the invoice flagging below could not
        // read or write them.
        List<String> preparePropertys = e.getFieldKeys();
        ErDataCheckUtil.addPreparePropertys(preparePropertys);

        preparePropertys.add("invoiceentry");
        preparePropertys.add("invoiceentry.invoiceischange"); // 修改发票字段
        preparePropertys.add("isinvoicemodified");
        preparePropertys.add("returnedamount");
        preparePropertys.add("balanceamount");
        preparePropertys.add("appliedreimburseamount");
        preparePropertys.add("usedamount");
        preparePropertys.add("expusedamount");
        preparePropertys.add("expnonpayamount");
        preparePropertys.add("exporiusedamount");
        preparePropertys.add("expenseamount");
        preparePropertys.add("experepayamount");
        preparePropertys.add("expeorihasreimamount");
        preparePropertys.add("orgiexpebalanceamount");
        preparePropertys.add("expehasreimamount");
        preparePropertys.add("expeorirepayamount");
        preparePropertys.add("oriaccbalamount");
        preparePropertys.add("accbalamount");
        preparePropertys.add("buildedamount");
        preparePropertys.add("oriaccpayedamount");
        preparePropertys.add("oriaccnotpayamount");

        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AmounRangeValidator());
        e.addValidator(new BillAmountCheckValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        this.saveDataLogBatch(opKey, dataEntities, "op plugin in beforeExecuteOperationTransaction");

        // 清空限额标记
        for (DynamicObject bill : dataEntities) {
            // Runs once per bill, so every bill in the batch has its limit information cleared by
            // PayeeServiceHelper before the transaction starts.
            PayeeServiceHelper.clearLimitInfo(bill);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        this.saveDataLogBatch(opKey, dataEntities, "op plugin in beginOperationTransaction");

        // The bill type is read from the first entity only, so a batch is treated as one type; an
        // empty batch yields an empty name, and the loop below then has nothing to do.
        String entryId = dataEntities.length > 0 ? dataEntities[0].getDataEntityType().getName() : "";
        // 只有差旅、日常、对公报销单才设置发票修改标记
        if (!(ErEntityTypeUtils.isTripReimburseBill(entryId) || ErEntityTypeUtils.isDailyReimburseBill(entryId)
                || ErEntityTypeUtils.isPublicReimburseBill(entryId))) {
            return;
        }

        // Any other operation key leaves the stored flag as it was.
        if (!StringUtils.equalsAny(opKey, "save", "saveapprove", "submit")) {
            return;
        }

        for (DynamicObject bill : dataEntities) {
            // The flag is true when at least one invoice row has invoiceischange equal to "2":
            // rows "1" and "2" give true, while rows "1" and "1", or no rows at all, give false; a
            // null value never matches.
            boolean invoiceIsChange = bill.getDynamicObjectCollection("invoiceentry").stream()
                    .anyMatch(row -> StringUtils.equals(row.getString("invoiceischange"), "2"));
            bill.set("isinvoicemodified", invoiceIsChange);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        this.saveDataLogBatch(opKey, dataEntities, "op plugin in endOperationTransaction");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        this.saveDataLogBatch(opKey, dataEntities, "op plugin in afterExecuteOperationTransaction");
    }

    /**
     * Every hook funnels through here, so all four log records share one format; opdesc names the
     * hook, and the last argument is always null.
     */
    private void saveDataLogBatch(String opKey, DynamicObject[] dataEntities, String opdesc) {
        LogUtils.insertDataLogBatch(dataEntities, opKey, opdesc, null);
    }
}
