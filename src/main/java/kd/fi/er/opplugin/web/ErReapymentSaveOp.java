/*
 * Save-time checks for repayment bills and their receipt rows. For each row, a custom validator
 * checks three things in order: that no other repayment bill already uses the same receipt number,
 * that the receipt bill with the row's id exists, and that the receipt is in status D. The first
 * failing row adds one error for the bill and stops checking that bill's other rows.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Registers the receipt-link checks and declares the fields they and the save need.
 */
public class ErReapymentSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the applier, payer, amount and receipt-row fields that the save and its validator
     * read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("applier.name");
        e.getFieldKeys().add("payeraccount");
        e.getFieldKeys().add("buildrelationway");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("recentry.recbillno");
        e.getFieldKeys().add("recentry.payeedate");
        e.getFieldKeys().add("recentry.receivingtype");
        e.getFieldKeys().add("recentry.payeebank");
        e.getFieldKeys().add("recentry.accountbank");
        e.getFieldKeys().add("recentry.reccurrency");
        e.getFieldKeys().add("recentry.recexchangerate");
        e.getFieldKeys().add("recentry.oriactrecamt");
        e.getFieldKeys().add("recentry.actrecamt");
        e.getFieldKeys().add("recentry.recbillid");
        e.getFieldKeys().add("recentry.accountname");
        e.getFieldKeys().add("recentry.ismanualrelated");
        e.getFieldKeys().add("payerbank");
        e.getFieldKeys().add("approveamount");
    }

    /**
     * The anonymous validator runs once over all bills being saved, and adds errors per bill.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntitys = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntitys) {
                    DynamicObjectCollection recentryCollectoin =
                            dataEntity.getDataEntity().getDynamicObjectCollection("recentry");
                    // A bill with no receipt rows gives a count of 0 and passes without any check.
                    int entryRowCount = !recentryCollectoin.isEmpty() ? recentryCollectoin.size() : 0;
                    if (entryRowCount >= 1) {
                        for (int i = 0; i < recentryCollectoin.size(); i++) {
                            String recbillno = recentryCollectoin.get(i).getString("recbillno");
                            // 校验该收款单是否已被其他的还款单关联
                            Long billid = (Long) dataEntity.getDataEntity().getPkValue();
                            // Looks for any other repayment bill that has a receipt row with the
                            // same number. loadSingle returns one such bill to name in the
                            // message.
                            QFilter qFilter =
                                    new QFilter("recentry.recbillno", "=", recbillno).and("id", "!=", billid);
                            System.out.println("---qFilter---" + qFilter);
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                                    "er_repaymentbill", "id,billno", new QFilter[] {qFilter});
                            if (dynamicObject != null) {
                                String msg = String.format(
                                        ResManager.loadKDString("关联收款单（%1$s）已被还款单（%2$s）关联，请重新关联收款单。",
                                                "ErRepayMentBillPlugin_8", "fi-er-formplugin"),
                                        recbillno, dynamicObject.getString("billno"));

                                this.addErrorMessage(dataEntity, msg);
                                // Stops at the first bad row. For example, if row 1's receipt is
                                // used by another bill, row 2 is not checked, and the bill gets
                                // exactly one error.
                                break;
                            }
                            // 关联的收付款单是否存在
                            long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                            DynamicObject casRecbill = BusinessDataServiceHelper
                                    .loadSingle(recbillid, "cas_recbill");
                            if (casRecbill == null) {
                                String msg = String.format(ResManager.loadKDString("关联收款单（%1$s）不存在，请重新关联收款单。",
                                        "ErRepayMentBillPlugin_10", "fi-er-formplugin"), recbillno);

                                this.addErrorMessage(dataEntity, msg);
                                break;
                            }

                            // 来源收付款单状态
                            if (casRecbill != null
                                    && !"D".equals(casRecbill.getString("billstatus"))) {
                                String msg = String.format(ResManager.loadKDString("关联收款单（%1$s）不是已收款状态，请重新关联收款单。",
                                        "ErRepayMentBillPlugin_9", "fi-er-formplugin"), recbillno);
                                this.addErrorMessage(dataEntity, msg);
                                break;

                            }
                        }
                    }
                }

            }
        });
    }
}
