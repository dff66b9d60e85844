package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请借款单手动还款
 *
 */
public class ErTripReqLoanBillManualRepayOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the header amounts and per-row trip amounts that the validator and
     * beforeExecuteOperationTransaction read or overwrite.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("balanceamount");//单据头-余额（本位币）
        fieldKeys.add("returnedamount");//单据头-已还款金额
        fieldKeys.add("approveamount");//单据头-批准借款金额
        fieldKeys.add("ismanualrepay");//单据头-是否手工还款
        fieldKeys.add("usedamount");//单据头-已报销金额（本位币）

        fieldKeys.add("triporiaccappamount");//差旅明细-报销日期原币批准金额
        fieldKeys.add("tripaccappamount");//差旅明细-报销日期批准金额
        fieldKeys.add("triporiamount");//差旅明细-原币金额
        fieldKeys.add("tripamount");//差旅明细-金额
        fieldKeys.add("accusedamount");//差旅明细-核销已报销金额
        fieldKeys.add("oriaccusedamount");//差旅明细-报销日期原币已报销金额
        fieldKeys.add("experepayamount");//差旅明细-核销已还款金额
        fieldKeys.add("expeorirepayamount");//差旅明细-报销日期原币已还款金额
        fieldKeys.add("accbalanceamount");//差旅明细-报销日期余额
        fieldKeys.add("oriaccbalanceamount");//差旅明细-报销日期原币余额
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验单据状态及下游单据
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (final ExtendedDataEntity billEntity : billEntities) {
                    // 获取当前单据ID
                    Long billPkId = (Long)billEntity.getBillPkId();
                    DynamicObject bill = billEntity.getDataEntity();
                    // 判断单据状态是否为"G"（已付款状态）
                    if (!StringUtils.equals("G", bill.getString("billstatus"))) {
                        addFatalErrorMessage(billEntity, ResManager.loadKDString("非已付款状态单据，无需手动还款。", "ErTripReqLoanBillManualRepayOp_0", "fi-er-opplugin"));
                    }
                    String entityName = bill.getDataEntityType().getName();
                    // Maps each downstream entity name to the ids of its bills tracked from this
                    // bill.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billPkId});
                    // Pay bills are not treated as in-progress blockers: both pay-bill types, and
                    // every entity type found below those pay bills, are dropped before the status
                    // check.
                    if (!CollectionUtils.isEmpty(targetBills) && (targetBills.containsKey("cas_paybill") ||
                            targetBills.containsKey("cas_agentpaybill"))){
                        preDealTargetBills("cas_paybill",targetBills);
                        preDealTargetBills("cas_agentpaybill",targetBills);
                    }
                    // Each remaining entity type is queried for one bill in status A to D among
                    // the tracked ids. Each hit adds a non-fatal error, so one bill can collect
                    // several messages.
                    Iterator<Map.Entry<String, HashSet<Long>>> tBillIt = targetBills.entrySet().iterator();
                    while (tBillIt.hasNext()) {
                        Map.Entry<String, HashSet<Long>> tBill = tBillIt.next();
                        String tBillEntityId = tBill.getKey();
                        Set<Long> tBillIds = tBill.getValue();
                        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"});
                        QFilter idFilter = new QFilter("id", "in", tBillIds);
                        DynamicObject targetBillDym = QueryServiceHelper.queryOne(tBillEntityId, "id", new QFilter[]{statusFilter, idFilter});
                        if(targetBillDym!=null){
                            // 下游存在在途单据，无法手动还款。
                            this.addErrorMessage(billEntity, ResManager.loadKDString("下游存在在途单据，无法手动还款。", "ErTripReqLoanBillManualRepayOp_1", "fi-er-opplugin"));
                        }
                    }
                }
            }
            // Removes from targetBills, through its live key set, each entity type that also
            // appears downstream of the given pay bills, then removes the pay-bill type itself.
            // Example: {cas_paybill:[5], er_x:[7]}, where pay bill 5 leads to er_x, leaves an
            // empty map, so nothing is checked. If the first call already removed
            // cas_agentpaybill, the second call finds no ids and returns early.
            private void preDealTargetBills(String entityName, Map<String, HashSet<Long>> targetBills) {
                Set<String> entityNameSet = targetBills.keySet();
                HashSet<Long> payBillIds = targetBills.get(entityName);
                //如果没有付款单
                if(CollectionUtils.isEmpty(payBillIds)){
                    return;
                }
                Map<String, HashSet<Long>> downCasPayBills = BFTrackerServiceHelper.findTargetBills(entityName, payBillIds.toArray(new Long[0]));
                for (Iterator<String> iterator = entityNameSet.iterator(); iterator.hasNext(); ) {
                    String next = iterator.next();
                    if (downCasPayBills.containsKey(next)){
                        //移除付款单下游已包含的单据类型
                        iterator.remove();
                    }
                }
                targetBills.remove(entityName);
            }
        });
    }

    /**
     * Rewrites the amounts before the transaction so they are saved with the operation. The header
     * branch picks one of four cases, but the rows use only two results: reimbursed (both,
     * reimburse) or not reimbursed (repay, neither).
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject loanBill : e.getDataEntities()) {
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            BigDecimal headReimbursed = loanBill.getBigDecimal("usedamount");
            BigDecimal headApproveAmount = loanBill.getBigDecimal("approveamount");
            String repayCase = "both";
            loanBill.set("billstatus", "I"); //设置单据状态为"I"
            loanBill.set("ismanualrepay", Boolean.TRUE); //设置是否手工还款为"是"
            if (headReimbursed.compareTo(BigDecimal.ZERO) != 0) {
                repayCase = "reimburse"; //已报销
                loanBill.set("balanceamount", BigDecimal.ZERO);
                // The prior returned amount is replaced, not added to. Example: approved 1000,
                // reimbursed 300 and returned 200 give returnedamount 700, balance 0 and case
                // both.
                loanBill.set("returnedamount", headApproveAmount.subtract(headReimbursed));
                if (headRepayed.compareTo(BigDecimal.ZERO) != 0) {
                    repayCase = "both"; //已报销 已还款
                }
            } else {
                repayCase = "repay"; //已还款
                loanBill.set("balanceamount", BigDecimal.ZERO);
                // Nothing has been reimbursed, so the whole approved amount counts as repaid; for
                // example, approved 1000 gives returnedamount 1000.
                loanBill.set("returnedamount", headApproveAmount);
                if (headRepayed.compareTo(BigDecimal.ZERO) == 0) {
                    repayCase = "neither"; //未报销 未还款
                }
            }
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("tripentry");
            for (DynamicObject loanDetail : loanDetailEntry) {
                BigDecimal detailAppOriAmount = loanDetail.getBigDecimal("triporiaccappamount");
                BigDecimal detailAppAmount = loanDetail.getBigDecimal("tripaccappamount");
                BigDecimal detailReimburseAmount = loanDetail.getBigDecimal("accusedamount");
                BigDecimal detailReimburseOriAmount = loanDetail.getBigDecimal("oriaccusedamount");
                switch (repayCase) {
                    case "both":
                    case "reimburse": //对于both和reimburse，已还款=批准-已报销，原已还款=原批准-原已报销
                        // Example: original approved 500 and original reimbursed 200 give original
                        // repaid 300 and a zero original balance.
                        loanDetail.set("expeorirepayamount", detailAppOriAmount.subtract(detailReimburseOriAmount));
                        loanDetail.set("experepayamount", detailAppAmount.subtract(detailReimburseAmount));
                        loanDetail.set("oriaccbalanceamount", BigDecimal.ZERO); //原余额=0
                        loanDetail.set("accbalanceamount", BigDecimal.ZERO); //余额=0
                        break;
                    case "repay":
                    case "neither": //对于repay和neither，已还款=批准，原已还款=原批准
                        loanDetail.set("expeorirepayamount", detailAppOriAmount);
                        loanDetail.set("experepayamount", detailAppAmount);
                        loanDetail.set("accbalanceamount", BigDecimal.ZERO); //余额=0
                        loanDetail.set("oriaccbalanceamount", BigDecimal.ZERO); //原余额=0
                        break;
                }
            }
        }
    }

}
