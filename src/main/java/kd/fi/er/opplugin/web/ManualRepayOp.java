/*
 * Marks bills as fully collected by hand: they must have a positive outstanding amount and must
 * not already be in status "G". The platform runs the hooks in order: field preparation, then
 * validators, then beforeExecuteOperationTransaction on the entities that passed, then
 * beginOperationTransaction. Before the transaction, each bill's current status is written to an
 * er_manualrepay record keyed by bill number and form id. Inside the transaction, the header and
 * every repaymententry row have their received amounts set equal to the amounts due.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 手工收款
 *
 **/
public class ManualRepayOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the loaded bills carry every field that the validator and both
        // transaction hooks read later.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("totalnotactrecamt");
        fieldKeys.add("amount");
        fieldKeys.add("totalactrecamt");
        fieldKeys.add("totalnotactrecamt");
        // The entry collection and its four amount columns are loaded so that
        // beginOperationTransaction can copy each due amount into the matching received amount.
        fieldKeys.add("repaymententry");
        fieldKeys.add("repaymententry.orirepayamount");
        fieldKeys.add("repaymententry.orirecamount");
        fieldKeys.add("repaymententry.recamount");
        fieldKeys.add("repaymententry.repayamount");

    }

    /**
     * Checks each bill against both rules on its own, so one bill can collect both error messages.
     */
    static class InnerValidator extends AbstractValidator{

        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                BigDecimal totalnotactrecamt = bill.getBigDecimal("totalnotactrecamt");
                // Fails when totalnotactrecamt is zero or negative. For example, 0 and -5 are
                // rejected, while 0.01 passes.
                if (BigDecimal.ZERO.compareTo(totalnotactrecamt) >= 0) {
                    addErrorMessage(entity,ResManager.loadKDString("待收款金额大于0才能手动收款。","ManualRepayOp_0","fi-er-opplugin"));
                }
                String billstatus = bill.getString("billstatus");
                // Status "G" is the state that the error message describes as already collected.
                if ("G".equals(billstatus)) {
                    addErrorMessage(entity,ResManager.loadKDString("已收款的单据不允许重复手动收款。","ManualRepayOp_1","fi-er-opplugin"));
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InnerValidator());

    }

    /**
     * 手动收款前保存收款前的状态
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed the validators are iterated here.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity entity : validExtDataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // The lookup key combines bill number and entity type name. The same number under two
            // different forms therefore gets two separate records.
            QFilter q1 = new QFilter("billno","=",bill.getString("billno"));
            QFilter q2 = new QFilter("formid","=",bill.getDynamicObjectType().getName());
            DynamicObject[] records = BusinessDataServiceHelper.load("er_manualrepay","statusbeforerepay", new QFilter[]{q1,q2});
            DynamicObject record = null;
            // An existing record is reused and overwritten, so repeating the operation does not
            // add a second row. Otherwise a new record is created with its key fields filled.
            if (records.length>0) {
                record = records[0];
            }else{
                record = BusinessDataServiceHelper.newDynamicObject("er_manualrepay");
                record.set("billno",bill.get("billno"));
                record.set("formid",bill.getDynamicObjectType().getName());
            }
            // The status is read before beginOperationTransaction changes anything on the bill.
            record.set("statusbeforerepay",bill.get("billstatus"));
            // Each record is saved one at a time, one save call per bill.
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 手动收款时实收金额=金额，待收金额=0
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // For a header with amount 1000 and outstanding 300, this sets received to 1000 and
            // outstanding to 0.
            BigDecimal amount = bill.getBigDecimal("amount");
            bill.set("totalactrecamt",amount);
            bill.set("totalnotactrecamt",BigDecimal.ZERO);
            DynamicObjectCollection repaymentEntries = bill.getDynamicObjectCollection("repaymententry");
            // In each entry, orirecamount takes orirepayamount and recamount takes repayamount.
            // For example, a repayamount of 200 gives a recamount of 200.
            for (DynamicObject repaymentEntry : repaymentEntries) {
                repaymentEntry.set("orirecamount",repaymentEntry.getBigDecimal("orirepayamount"));
                repaymentEntry.set("recamount",repaymentEntry.getBigDecimal("repayamount"));
            }
        }

    }
}
