/*
 * Handles audit of repayment bills. A validator rejects bills that have no receipt rows when the
 * company's setting requires repayments to be linked to receipts. Inside the transaction, bills
 * whose first receipt row is flagged as manually related are completed. Each linked receipt bill
 * is stamped with this repayment as its source and saved, the received totals and status are set,
 * and the repayment rows' received amounts are filled from the repay amounts. The validator runs
 * before beginOperationTransaction, so the transaction step only sees bills that passed.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

public class ErReapymentAuditOp extends AbstractOperationServicePlugIn {
   
    /**
     * Loads the receipt-row, repayment-row and total fields that the transaction step reads and
     * writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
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
        e.getFieldKeys().add("repaymententry.orirepayamount");
        e.getFieldKeys().add("repaymententry.repayamount");
        e.getFieldKeys().add("repaymententry.orirecamount");
        e.getFieldKeys().add("repaymententry.recamount");
        e.getFieldKeys().add("totalactrecamt");
        e.getFieldKeys().add("totalnotactrecamt");
    }

    /**
     * Works on each bill in memory, so the values it sets here are part of the audit's own save.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            // A bill with no receipt rows is left unchanged.
            if (recentryCollectoin.isEmpty()) {
                continue;
            }
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            // Only the first row's flag is read, and it decides the handling of the whole bill. If
            // it is false, no totals, status or row amounts are changed.
            boolean ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            if (ismanualrelated) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                    // Sums actrecamt across every receipt row. For example, rows of 100 and 50
                    // give totalactrecamt 150, and totalnotactrecamt is then forced to 0.
                    totalActrecamt = totalActrecamt.add(actrecamt);
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // Loads the receipt bill through the cache by its id. A missing receipt is
                    // skipped, but its amount has already been added to the total.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid,
                            "cas_recbill");
                    if (null != dynamicObject) {
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if (!entrys.isEmpty()) {
                            for (int j = 0; j < entrys.size(); j++) {
                                // Every entry of the receipt points back to this repayment by its
                                // id, number and the type er_repaymentbill. The source entry id is
                                // set to -1, so the link is to the whole bill rather than to one
                                // row.
                                entrys.get(j).set("e_sourcebillid", dataEntity.getPkValue());
                                entrys.get(j).set("e_corebillno", dataEntity.getString("billno"));
                                entrys.get(j).set("e_corebilltype", "er_repaymentbill");
                                entrys.get(j).set("e_sourcebillentryid", -1);
                            }
                        }
                        // Each receipt is saved on its own, once per receipt row, in the same
                        // audit call.
                        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                    }
                }
             
                dataEntity.set("totalactrecamt",totalActrecamt);
                dataEntity.set("totalnotactrecamt",BigDecimal.ZERO);
                // Marks the bill with status G once the totals are set.
                dataEntity.set("billstatus", ErBillStatusEnum.G.toString());
                // 审核反写分录实还金额
                DynamicObjectCollection repaymententryCollectoin = dataEntity.getDynamicObjectCollection("repaymententry");
                if (!repaymententryCollectoin.isEmpty()) {
                    // Copies each row's repay amounts, in original and converted currency, into
                    // its received amounts, treating the full amount as received.
                    for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                        BigDecimal orirepayamount = repaymententryCollectoin.get(i).getBigDecimal("orirepayamount");
                        BigDecimal repayamount = repaymententryCollectoin.get(i).getBigDecimal("repayamount");
                        repaymententryCollectoin.get(i).set("orirecamount", orirepayamount);
                        repaymententryCollectoin.get(i).set("recamount", repayamount);
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    /**
     * Rejects a bill when the linking setting is on for the bill's company and the bill has no
     * receipt rows. When the setting is off, any bill passes.
     */
    static class InnerValidator extends AbstractValidator {

        @Override
        public void validate() {
            // 严格模式-还款单必须关联收款单
            ExtendedDataEntity[] dataEntitys = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                // The company value on the bill is turned into its primary key, which the
                // parameter lookup is keyed by.
                Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));

                DynamicObjectCollection recentryCollectoin = dataEntity.getDataEntity().getDynamicObjectCollection("recentry");

                if (SystemParamterUtil.getRepayRelateReceive(companyId)) {
                    if (recentryCollectoin.isEmpty()) {
                        // 提示单据告知用户还款单未关联收款单，请先关联收款单
                        addErrorMessage(dataEntity, ResManager.loadKDString("还款单未关联收款单，请先关联收款单。", "ErRepayMentBillPlugin_5", "fi-er-formplugin"));
                        // Moves on to the next bill after reporting the error. The bill then stays
                        // out of the audit transaction.
                        continue;
                    }

                }
            }

        }
    }

    /**
     * Registers the linking check so that it runs before beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InnerValidator());
    }
}
