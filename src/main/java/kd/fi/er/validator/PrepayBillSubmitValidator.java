/*
 * On submit of prepay bills, checks that amounts linked to source project-approval bills or
 * contract ledger bills stay within what those sources still allow. The rule comes from
 * ErStdConfig.getApplyprojectbillRelated. Mode "2" caps against available amounts, mode "3" skips
 * only the project-bill check, and any other value caps against the unpaid amount. Expense entries
 * are checked against either project bills or contracts, chosen by the first entry's source.
 * Contract entries are checked against contracts in a separate pass. Framework-contract bills skip
 * both contract checks.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 预提交单限制申请超可用
 */
public class PrepayBillSubmitValidator extends AbstractValidator {

    /**
     * Records the compared amounts at info level so that a failed check can be traced.
     */
    private static final Log logger = LogFactory.getLog(PrepayBillSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billtype = dynamicObject.getDataEntityType().getName();
            // Bills that are not prepay bills pass without any check.
            if (ErEntityTypeUtils.isPrePayBill(billtype)) {
                //预提关联类型
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                //是否框架合同
                boolean frameworkcontract = dynamicObject.getBoolean("frameworkcontract");
                DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection contractEntrys = dynamicObject.getDynamicObjectCollection("contractentry");
                // Only the first expense entry's source id and type choose the branch. A source id
                // of 0 on that entry skips the expense-entry checks entirely.
                if (expenseEntrys != null && !expenseEntrys.isEmpty()) {
                    //来源单据id
                    Long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
                    //来源单据类型
                    String wbsrcbilltype = expenseEntrys.get(0).getString("wbsrcbilltype");
                    //是否存在立项单分录
                    if (wbsrcbillid != 0L && "er_applyprojectbill".equals(wbsrcbilltype)) {
                        //申请金额合计
                        BigDecimal payAmount = BigDecimal.ZERO;
                        //可用金额 资金占用
                        BigDecimal availableamount = BigDecimal.ZERO;
                        //来源单据id集合
                        Set<Long> idList = expenseEntrys.stream()
                                .map(exp -> exp.getLong("wbsrcbillid")).collect(
                                        Collectors.toSet());
                        // The id set covers every expense entry, and duplicates collapse. Entries
                        // pointing at 101, 101 and 102 give {101, 102}, which is queried in one
                        // call.
                        if (idList != null && idList.size() > 0) {
                            //查询立项单,获取可用等字段..
                            DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill",
                                    "id,nonpayamount,notpayamount,billno,availableamount",
                                    new QFilter[] { new QFilter("id", "in", idList) });
                            if (applyprojectList != null && applyprojectList.size() > 0) {
                                // Each returned project bill is checked on its own. The outer
                                // payAmount and availableamount are overwritten on every pass and
                                // hold only the current bill's values.
                                for (DynamicObject applyproject : applyprojectList) {
                                    //可用金额 资金占用
                                    availableamount = applyproject.getBigDecimal("availableamount");
                                    // Adds up expeapprovecurramount over the entries sourced from
                                    // this bill. Entries 101:300, 101:200 and 102:50 give 500 for
                                    // bill 101 and 50 for bill 102.
                                    payAmount = expenseEntrys.stream()
                                            .filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id"))
                                            .map(n -> n.getBigDecimal("expeapprovecurramount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);
                                    // In mode "2" only a sum strictly above availableamount fails.
                                    // A sum of 500 against 450 fails; 450 against 450 passes.
                                    if ("2".equals(applyprojectbillRelated)) {
                                        if (payAmount.compareTo(availableamount) > 0) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”关联的申请金额合计不允许超出该立项单可用金额。",
                                                            "RelationContractAmountValidator_2", "fi-er-opplugin", new Object[0]),
                                                    applyproject.get("billno")));
                                        }
                                    } else if ("3".equals(applyprojectbillRelated)) {
                                        // 不校验
                                    } else {
                                        // For any mode other than "2" and "3", the cap is the
                                        // bill's notpayamount instead of its available amount.
                                        BigDecimal notpayamount = applyproject.getBigDecimal("notpayamount");
                                        if (payAmount.compareTo(notpayamount) > 0) {
                                            this.addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("立项单“%1$s”关联的申请金额合计不允许超出该立项单未付金额。", "RelationContractAmountValidator_21", "fi-er-opplugin", new Object[0]),
                                                    applyproject.get("billno")));
                                        }
                                    }
                                }
                            }
                        }
                    } else if (wbsrcbillid != 0L && "er_contractbill".equals(wbsrcbilltype) && !frameworkcontract) {
                        //来源单据id集合
                        Set<Long> idList = expenseEntrys.stream()
                                .map(exp -> exp.getLong("wbsrcbillid")).collect(
                                        Collectors.toSet());
                        // This branch runs only when the first entry's source is a contract and
                        // the bill is not marked as a framework contract.
                        if (idList != null && idList.size() > 0) {
                            DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill",
                                    "id,nonpayamount,notpayamount,billno,contractcode,availableamount,billcanloanamount,balanceamount,oricanloanamount,orinotpayamount,orinonpayamount,oriavailableamount",
                                    new QFilter[] { new QFilter("id", "in", idList) });
                            if (contractList != null && contractList.size() > 0) {
                                for (DynamicObject contract : contractList) {
                                    // Local-currency total of the entries linked to this contract,
                                    // summed from expeapprovecurramount.
                                    BigDecimal payAmount = expenseEntrys.stream()
                                            .filter(m -> m.getLong("wbsrcbillid") == contract.getLong("id"))
                                            .map(n -> n.getBigDecimal("expeapprovecurramount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    BigDecimal availableAmount = contract.getBigDecimal("availableamount");
                                    BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");
                                    // The effective cap is the smaller of the two limits. An
                                    // available amount of 800 and a billcanloanamount of 600 give
                                    // a cap of 600.
                                    availableAmount = availableAmount.compareTo(billcanloanamount) < 0 ? availableAmount : billcanloanamount;
                                    // Original-currency total, summed from expeapproveamount,
                                    // which is checked against the original-currency cap below.
                                    BigDecimal oripayAmount = expenseEntrys.stream()
                                            .filter(m -> m.getLong("wbsrcbillid") == contract.getLong("id"))
                                            .map(n -> n.getBigDecimal("expeapproveamount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                                    BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableamount");
                                    BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
                                    // Same smaller-of-two rule applied to the original-currency
                                    // limits.
                                    oriavailableAmount = oriavailableAmount.compareTo(oricanloanamount) < 0 ? oriavailableAmount : oricanloanamount;
                                    logger.info("---payAmount---" + payAmount + "---availableAmount---" + availableAmount
                                            + "---billcanloanamount---" + billcanloanamount + "---oripayAmount---" + oripayAmount
                                            + "---oriavailableAmount---" + oriavailableAmount + "---oricanloanamount---"
                                            + oricanloanamount);
                                    // The original-currency check runs only when the local check
                                    // passes. Each contract therefore adds at most one error in
                                    // mode "2".
                                    if ("2".equals(applyprojectbillRelated)) {
                                        if (payAmount.compareTo(availableAmount) > 0) {
                                            this.addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("合同台账单“%1$s”关联的申请金额合计不允许超出该合同台账单可用金额。", "RelationContractAmountValidator_19", "fi-er-opplugin", new Object[0]),
                                                    contract.get("contractcode")));
                                        } else if (oripayAmount.compareTo(oriavailableAmount) > 0) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的申请金额原币合计不允许超出该合同台账单可用金额原币。", "RelationContractAmountValidator_20", "fi-er-opplugin", new Object[0]), contract.get("contractcode")));
                                        }
                                    } else {
                                        // Every mode other than "2", including "3", compares only
                                        // the local total with notpayamount. No original-currency
                                        // check is made here.
                                        BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
                                        if (payAmount.compareTo(notpayamount) > 0) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的申请金额合计不允许超出该合同台账单未付金额。", "RelationContractAmountValidator_22", "fi-er-opplugin", new Object[0]), contract.get("contractcode")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs independently of the expense-entry branch above. A contract referenced from
                // both entry lists can therefore be reported by both passes.
                if (contractEntrys != null && !contractEntrys.isEmpty() && !frameworkcontract) {
                    // Contract ids come from contractsid. Duplicates collapse, so each contract is
                    // queried and checked once.
                    Set<Long> idList = contractEntrys.stream()
                            .map(contract -> contract.getLong("contractsid")).collect(
                                    Collectors.toSet());
                    if (idList != null && idList.size() > 0) {
                        DynamicObjectCollection contractList = QueryServiceHelper.query("er_contractbill",
                                "id,nonpayamount,notpayamount,billno,contractcode,availableamount,billcanloanamount,balanceamount,oricanloanamount,orinotpayamount,orinonpayamount,oriavailableamount",
                                new QFilter[] { new QFilter("id", "in", idList) });
                        if (contractList != null && contractList.size() > 0) {
                            for (DynamicObject contract : contractList) {
                                // Local-currency write-off total per contract, summed from
                                // contractcurrwriteoff on the matching rows.
                                BigDecimal payAmount = contractEntrys.stream()
                                        .filter(m -> m.getLong("contractsid") == contract.getLong("id"))
                                        .map(n -> n.getBigDecimal("contractcurrwriteoff"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                BigDecimal availableAmount = contract.getBigDecimal("availableamount");
                                BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");
                                // As above, the cap is the smaller of the available amount and
                                // billcanloanamount.
                                availableAmount = availableAmount.compareTo(billcanloanamount) < 0 ? availableAmount : billcanloanamount;
                                // Original-currency write-off total per contract, summed from
                                // contractwriteoff.
                                BigDecimal oripayAmount = contractEntrys.stream()
                                        .filter(m -> m.getLong("contractsid") == contract.getLong("id"))
                                        .map(n -> n.getBigDecimal("contractwriteoff"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableAmount");
                                BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
                                // Original-currency cap, using the same smaller-of-two rule.
                                oriavailableAmount = oriavailableAmount.compareTo(oricanloanamount) < 0 ? oriavailableAmount : oricanloanamount;
                                logger.info(
                                        "---payAmount---" + payAmount + "---availableAmount---" + availableAmount + "---billcanloanamount---"
                                                + billcanloanamount + "---oripayAmount---" + oripayAmount + "---oriavailableAmount---"
                                                + oriavailableAmount + "---oricanloanamount---" + oricanloanamount);
                                // Same mode handling as the expense-entry contract check. In mode
                                // "2" the local check comes first, then the original-currency
                                // check; otherwise the local total is compared with notpayamount.
                                if ("2".equals(applyprojectbillRelated)) {
                                    if (payAmount.compareTo(availableAmount) > 0) {
                                        this.addErrorMessage(dataEntity, String.format(
                                                ResManager.loadKDString("合同台账单“%1$s”关联的申请金额合计不允许超出该合同台账单可用金额。", "RelationContractAmountValidator_19", "fi-er-opplugin", new Object[0]),
                                                contract.get("contractcode")));
                                    } else if (oripayAmount.compareTo(oriavailableAmount) > 0) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的申请金额原币合计不允许超出该合同台账单可用金额原币。", "RelationContractAmountValidator_20", "fi-er-opplugin", new Object[0]), contract.get("contractcode")));
                                    }
                                } else {
                                    BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
                                    if (payAmount.compareTo(notpayamount) > 0) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的申请金额合计不允许超出该合同台账单未付金额。", "RelationContractAmountValidator_22", "fi-er-opplugin", new Object[0]), contract.get("contractcode")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
