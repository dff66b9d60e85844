/*
 * Runs a manual repay on loan bills in three steps: it loads the header and expense-entry amount
 * fields, validates each bill, and then rewrites the amounts before the operation transaction
 * runs. The validator accepts only bills in status "G". It also rejects a bill when a downstream
 * bill is still in status A to D, unless that bill is of a cashier payment type or of a type those
 * payments themselves lead to. The transaction step marks the bill as manually repaid and sets
 * status "I". It then zeroes the balances and moves the part of the approved amount that was not
 * reimbursed into the repaid fields, first on the header and then on each entry.
 */
package kd.fi.er.opplugin.daily;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 手动还款
 */
public class ErLoanBillManualRepay extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ErLoanBillManualRepay.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only fields named here are loaded onto the data entities. The validator and the
        // transaction step read or set these header keys and the expe-prefixed entry keys, so
        // dropping one leaves a field they use unloaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");
        fieldKeys.add("appliedreimburseamount");
        fieldKeys.add("approveamount");
        fieldKeys.add("ismanualrepay");

        fieldKeys.add("expeapproveamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("orgiexpebalanceamount");
        fieldKeys.add("expebalanceamount");
        fieldKeys.add("expehasreimamount");
        fieldKeys.add("expeorihasreimamount");
        fieldKeys.add("expusedamount");
        fieldKeys.add("exporiusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取校验单据
                ExtendedDataEntity[] billEntities = this.getDataEntities();

                for(ExtendedDataEntity billEntity: billEntities) {

                    // The key is cast to Long because findTargetBills takes a Long array of source
                    // ids.
                    Long billPkId = (Long) billEntity.getBillPkId();
                    DynamicObject bill = billEntity.getDataEntity();

                    // 校验一：单据状态是否是已付款状态
                    if (!StringUtils.equals("G", bill.getString("billstatus"))) {
                        // The status error does not skip the downstream check, so one bill can
                        // collect both messages.
                        this.addErrorMessage(billEntity, ResManager.loadKDString("只有“已付款”状态的单据需要手动还款。", "ErLoanBillManualRepay_0", "fi-er-opplugin", new Object[]{}));
                    }

                    // 校验二：下游是否只有付款单
                    String entityName = bill.getDataEntityType().getName();
                    // Maps each downstream entity name to the ids of that type's bills that are
                    // tracked from this loan bill.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billPkId});

                    List<String> containTargetList = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(targetBills)) {
                        // The cashier payment types, and any types their payments lead to, go into
                        // containTargetList, which exempts them from the in-transit check below.
                        if (targetBills.containsKey("cas_paybill") || targetBills.containsKey("cas_agentpaybill")) {
                            preDealTargetBills("cas_paybill", targetBills, containTargetList);
                            preDealTargetBills("cas_agentpaybill", targetBills, containTargetList);
                        }
                    }

                    // 判断是否存在其他类型的单据
                    Set<String> targetBillKeys = targetBills.keySet();
                    List<String> otherTargetList = new ArrayList<>();
                    // Example: if the downstream types are cas_paybill, X and Y, and the pay bills
                    // themselves lead to X, then only Y is left to check.
                    for (String key: targetBillKeys) {
                        if (!containTargetList.contains(key)){
                            otherTargetList.add(key);
                        }
                    }

                    // 存在其他类型的单据，判断是否是在途状态
                    if (otherTargetList.size() > 0) {
                        for (String key_number: otherTargetList) {
                            Set<Long> billIds = targetBills.get(key_number);
                            // Statuses A to D are the values this check treats as in transit, as
                            // its error message says.
                            QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"});
                            QFilter idFilter = new QFilter("id", "in", billIds);
                            // queryOne returns any one matching row, so a non-null result means at
                            // least one bill of this type is in those statuses.
                            DynamicObject targetBillDym = QueryServiceHelper.queryOne(key_number, "id", new QFilter[] {statusFilter, idFilter});
                            // 若是在途状态，报错
                            if (targetBillDym != null) {
                                // The message is added once for each offending type, so several
                                // in-transit types give several identical messages on the same
                                // bill.
                                this.addErrorMessage(billEntity, ResManager.loadKDString("下游存在在途单据，无法手动还款。", "ErLoanBillManualRepay_1", "fi-er-opplugin", new Object[]{}));
                            }

                        }
                    }
                }
            }

            /**
             * 将指定出纳单据类型及其下游中出现的单据类型加入coll
             * @param entityName 指定的单据类型
             * @param targetBills 下游单据Map
             * @param coll 用于校验其他类型的单据
             */
            private void preDealTargetBills(String entityName, Map<String, HashSet<Long>> targetBills, List<String> coll) {
                // 所有实体
                Set<String> entityNameSet = targetBills.keySet();

                HashSet<Long> payBillIds = targetBills.get(entityName);
                // With no ids for this type, nothing is added to coll, not even the type itself,
                // so that type is then checked like any other.
                if (CollectionUtils.isEmpty(payBillIds)) {
                    return;
                }

                // 查询该出纳单据的下游单据
                Map<String, java.util.HashSet<Long>> downCasPayBills = BFTrackerServiceHelper.findTargetBills(entityName, payBillIds.toArray(new Long[0]));

                // This walks the loan bill's downstream types, not the pay bills' types, so a type
                // is exempt only if it appears in both maps.
                Iterator<String> iterator = entityNameSet.iterator();
                while (iterator.hasNext()) {
                    // 添加单据类型
                    String next = iterator.next();
                    if (downCasPayBills.containsKey(next)) {
                        coll.add(next);
                    }
                }

                // The payment type is added last. coll can hold duplicates, which does no harm to
                // the contains check.
                coll.add(entityName);
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The validator has already passed each entity that reaches this step, so every bill here
        // is turned into a manually repaid bill.
        for (DynamicObject loanBill : e.getDataEntities()){

            // 总表数据
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            BigDecimal headReimbursed = loanBill.getBigDecimal("appliedreimburseamount");
            BigDecimal headApproveAmount = loanBill.getBigDecimal("approveamount");

            // 方便字段赋值，判断进行哪种业务
            String repayCase = "both";

            // 更新单据状态并标记为手动还款
            loanBill.set("billstatus", "I");
            loanBill.set("ismanualrepay", Boolean.TRUE);
            // Example: approved 1000, reimbursed 300 and repaid 0 give returned 700, balance 0 and
            // case "reimburse".
            if (headReimbursed.compareTo(BigDecimal.ZERO) != 0) {
                // 若总表【已报销金额】！=0，更新总表【回款金额】=
                // 【申请总金额】-【已报销金额】、【余额】=0

                repayCase = "reimburse";
                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount.subtract(headReimbursed));

                // When both the reimbursed and the earlier repaid amounts are nonzero, the case is
                // "both", which the entry switch handles the same way as "reimburse".
                if (headRepayed.compareTo(BigDecimal.ZERO) != 0) {
                    repayCase = "both";

                }
            } else {

                // 若总表【已报销金额】=0，更新总表【回款金额】=
                // 【申请总金额】、【余额】=0
                repayCase = "repay";
                loanBill.set("balanceamount", BigDecimal.ZERO);
                loanBill.set("returnedamount", headApproveAmount);

                // With nothing reimbursed or repaid the case is "neither", which the entries
                // handle the same way as "repay".
                if (headRepayed.compareTo(BigDecimal.ZERO) == 0) {
                    repayCase = "neither";
                }
            }

            // 明细表数据
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanDetail : loanDetailEntry) {
                // 计算各个金额的值
                BigDecimal detailAppOriAmount = loanDetail.getBigDecimal("expeapproveamount");
                BigDecimal detailAppAmount = loanDetail.getBigDecimal("expeapprovecurramount");
                BigDecimal detailReimburseAmount = loanDetail.getBigDecimal("expehasreimamount");
                BigDecimal detailReimburseOriAmount = loanDetail.getBigDecimal("expeorihasreimamount");

                // There is no default branch, since repayCase is always one of the four values set
                // above.
                switch (repayCase) {
                    case "both":
                    case "reimburse":
                        // 【回款原币金额】=【借款原币金额】-【冲借款原币金额】，【回款金额】=【借款金额】
                        // -【冲借款金额】
                        // 【冲借款原币金额】=0，【冲借款金额】=0
                        // 【借款余额原币】=0，【借款余额】=0，其余不动
                        loanDetail.set("expeorirepayamount", detailAppOriAmount.subtract(detailReimburseOriAmount));
                        loanDetail.set("experepayamount", detailAppAmount.subtract(detailReimburseAmount));
                        loanDetail.set("expehasreimamount", BigDecimal.ZERO);
                        loanDetail.set("expeorihasreimamount", BigDecimal.ZERO);
                        loanDetail.set("expebalanceamount", BigDecimal.ZERO);
                        loanDetail.set("orgiexpebalanceamount", BigDecimal.ZERO);
                        break;
                    case "repay":
                    case "neither":
                        // 【回款原币金额】=【借款原币金额】
                        // 【回款金额】=【借款金额】
                        // 【借款余额原币】=0，【借款余额】=0，其余不动
                        loanDetail.set("expeorirepayamount", detailAppOriAmount);
                        // In these cases the reimbursed entry fields keep their current values.
                        loanDetail.set("experepayamount", detailAppAmount);
                        loanDetail.set("expebalanceamount", BigDecimal.ZERO);
                        loanDetail.set("orgiexpebalanceamount", BigDecimal.ZERO);
                }
            }
        }
    }
}
