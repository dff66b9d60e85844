/*
 * On unaudit, unlinks receipt bills that were manually related to the bill. For each bill whose
 * first receipt entry row is flagged ismanualrelated, every referenced cas_recbill has its
 * entry-level source fields cleared and is saved. The bill's repayment entry receipt amounts and
 * total received are zeroed, the unreceived total is reset to amount, and the status is set to
 * ErBillStatusEnum.A. Ids of unlinked receipt bills not in status D are collected, and their
 * t_er_repayrecentry rows are deleted in one batch at the end, inside the operation transaction.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * description: 反审核时解除手工关联的收款单
 *
 */

public class ErUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Loads the receipt entry, repayment entry and header total fields read or reset in
     * beginOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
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
        e.getFieldKeys().add("amount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object[]> ids = Lists.newArrayList();
        boolean ismanualrelated = false;
        for (DynamicObject dataEntity : dataEntities) {
            // 收款明细
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            // A bill with no receipt rows is left untouched.
            if (recentryCollectoin == null || recentryCollectoin.isEmpty()) {
                continue;
            }
            // The first row's flag decides for the whole bill; later rows are handled the same way
            // even if their own flag differs.
            ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            BigDecimal totalActrecamt = BigDecimal.ZERO;
            if (ismanualrelated) {
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    /**
                     * 遍历收款明细，累加收款金额，清除收款单分录的来源关联
                     */
                    BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                    totalActrecamt = totalActrecamt.add(actrecamt);
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // Loaded by id from the cache; a receipt bill that cannot be found is skipped
                    // without clearing anything.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid,"cas_recbill");
                    if (dynamicObject != null){
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if (entrys != null && !entrys.isEmpty()){
                            for (int j = 0; j < entrys.size(); j++) {
                                // Clears the source bill id, source entry id, core bill number and
                                // core bill type on every entry of the receipt bill.
                                entrys.get(j).set("e_sourcebillid",0);
                                entrys.get(j).set("e_corebillno","");
                                entrys.get(j).set("e_corebilltype","");
                                entrys.get(j).set("e_sourcebillentryid",0);
                            }
                        }
                        // Saved one receipt bill at a time; a receipt bill referenced by two rows
                        // is loaded, saved and collected twice.
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        // Receipt bills in status D are still unlinked and saved, but their
                        // t_er_repayrecentry rows are kept.
                        if (!"D".equals(dynamicObject.getString("billstatus"))){
                            Object[] res = new Object[1];
                            res[0] = recbillid;
                            ids.add(res);
                        }
                    }
                }
                /**
                 * 清除还款明细中的金额
                 */
                DynamicObjectCollection repaymententryCollectoin = dataEntity.getDynamicObjectCollection("repaymententry");
                if (repaymententryCollectoin != null && !repaymententryCollectoin.isEmpty()) {
                    for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                        repaymententryCollectoin.get(i).set("orirecamount", BigDecimal.ZERO);
                        repaymententryCollectoin.get(i).set("recamount", BigDecimal.ZERO);
                    }
                }
                /**
                 * 反写收款金额
                 */
                dataEntity.set("totalactrecamt",BigDecimal.ZERO);
                // With no receipt amount left, the unreceived total equals the bill amount; for
                // example, amount 800 gives totalnotactrecamt 800 and totalactrecamt 0.
                BigDecimal totalnotactrecamt = dataEntity.getBigDecimal("amount");
                dataEntity.set("totalnotactrecamt",totalnotactrecamt);
                dataEntity.set("billstatus",ErBillStatusEnum.A.toString());
            }
        }
        // ids 只收集手工关联单据的收款单
        if (!ids.isEmpty()){
            // Each id is a one-element parameter row for the ? placeholder, so the delete runs
            // once per collected id on the er route; it is skipped when nothing was collected.
            DB.executeBatch(DBRoute.of("er"), "delete from t_er_repayrecentry where frecbillid = ?", ids);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
