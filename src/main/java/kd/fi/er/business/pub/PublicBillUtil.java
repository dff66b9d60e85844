/*
 * Keeps the amounts of public-business bills consistent: apply project bills, contract ledgers,
 * prepayments and the reimbursement bills that draw on them. The recalculation methods rebuild a
 * source bill's committed, in-progress, paid and available amounts by querying linked entry rows
 * through sumLinked, filtered by the status lists ON_WAY, PAID or both. closebill goes the other
 * way for each given bill, handing its unpaid part back to its sources through releaseOnWay, which
 * saves each source at once. The batch upgrade methods load every target bill, recalculate each
 * one and save them all together.
 */
package kd.fi.er.business.pub;

import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对公业务单据的公共处理
 */
public class PublicBillUtil {

    /**
     * 导入数据的业务分类须存在且可用
     */
    public static void checkProjecttype(Map<String, Object> dataMap) {
        // An absent projecttype means nothing to check; a present one must resolve to an enabled
        // record, or the import fails with a KDBizException rather than a returned message.
        JSONObject projectType = (JSONObject) dataMap.get("projecttype");
        if (projectType == null) {
            return;
        }
        String number = projectType.getString("number");
        DynamicObject projectTypeDO = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,enable",
                new QFilter[]{new QFilter("number", "=", number)});
        if (projectTypeDO == null || !projectTypeDO.getBoolean("enable")) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的业务分类不存在或不可用。", "PublicBillUtil_0",
                    "fi-er-business"), number));
        }
        // The found primary key is written into the JSON so the import binds by id.
        projectType.put("id", projectTypeDO.getPkValue());
    }

    /** 预付单的退款金额：引用它的还款单还款明细的还款金额之和 */
    public static void calPreContractRefundMoney(DynamicObject prepayBill) {
        // Sums repayamount over repayment entry rows whose sourcebillid is this prepayment,
        // counting bills in either status list.
        BigDecimal refund = sumLinked("er_repaymentbill", "repaymententry", "sourcebillid", prepayBill.getPkValue(),
                ON_WAY_OR_PAID, "repayamount");
        prepayBill.set("refundamount", refund);
    }

    /** 重算未付金额：费用报销单、对公报销单为付现金额减已付金额，其他单据为核定金额减已付金额 */
    public static void calNonpayAmount(DynamicObject bill) {
        // The branch follows whether the entity type declares payedamount: with it, e.g. payamount
        // 100 and payedamount 40 give 60; without it, notpayamount is approveamount minus
        // payamount.
        if (bill.getDataEntityType().getProperties().containsKey("payedamount")) {
            bill.set("notpayamount", bill.getBigDecimal("payamount").subtract(bill.getBigDecimal("payedamount")));
        } else {
            bill.set("notpayamount", bill.getBigDecimal("approveamount").subtract(bill.getBigDecimal("payamount")));
        }
    }

    /**
     * 关闭单据：单据未付的部分不再占用来源立项单和合同台账（其在途金额减回、可用金额加回，框架合同除外），
     * 单据的在途金额和未付金额清零
     */
    public static void closebill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject exp : bill.getDynamicObjectCollection("expenseentryentity")) {
                // Only rows sourced from an apply project with a non-zero source id release
                // anything, but every row's unpaid amount is zeroed.
                if ("er_applyprojectbill".equals(exp.getString("wbsrcbilltype")) && exp.getLong("wbsrcbillid") != 0) {
                    // The release must come before the zeroing below, because it reads the row's
                    // current unpaid amount.
                    releaseOnWay("er_applyprojectbill", exp.get("wbsrcbillid"), exp.getBigDecimal("expnonpayamount"), null);
                }
                exp.set("expnonpayamount", BigDecimal.ZERO);
            }
            // Framework contracts keep their contract rows as they are, neither releasing nor
            // zeroing them.
            if (!bill.getBoolean("frameworkcontract")) {
                for (DynamicObject row : bill.getDynamicObjectCollection("contractentry")) {
                    // Both the local and the original-currency unpaid amounts go back to the
                    // contract ledger.
                    releaseOnWay("er_contractbill", row.get("contractsid"), row.getBigDecimal("contractnonpayamount"),
                            row.getBigDecimal("oricontractnonpayamount"));
                    row.set("contractnonpayamount", BigDecimal.ZERO);
                    row.set("oricontractnonpayamount", BigDecimal.ZERO);
                }
            }
            bill.set("notpayamount", BigDecimal.ZERO);
        }
    }

    private static void releaseOnWay(String entity, Object id, BigDecimal amount, BigDecimal oriAmount) {
        // Each call loads and saves its source on its own, so a bill with several rows on the same
        // source saves that source once per row.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(id, entity);
        if (source == null) {
            return;
        }
        // Moves the amount from in-progress back to available; e.g. nonpayamount 500 and
        // availableamount 200 with amount 100 become 400 and 300.
        source.set("nonpayamount", source.getBigDecimal("nonpayamount").subtract(amount));
        source.set("availableamount", source.getBigDecimal("availableamount").add(amount));
        // A null oriAmount, as passed for apply projects, adjusts only the local-currency pair.
        if (oriAmount != null) {
            source.set("orinonpayamount", source.getBigDecimal("orinonpayamount").subtract(oriAmount));
            source.set("oriavailableamount", source.getBigDecimal("oriavailableamount").add(oriAmount));
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
    }

    /** 比较两金额，相差不超过尾差时视为相等 */
    public static int compareWithTail(BigDecimal amount, BigDecimal other, BigDecimal tail) {
        // A difference within the tail counts as equal: 100.00 against 100.02 with tail 0.05 gives
        // 0, while with tail 0.01 the plain comparison gives -1.
        return amount.subtract(other).abs().compareTo(tail) <= 0 ? 0 : amount.compareTo(other);
    }

    /** 刷新全部合同台账单（框架合同除外）的金额 */
    public static void upgradeAllContractData() {
        // Ids are loaded first and the full objects then loaded by id with the entity type, since
        // the recalculation reads the expense entry rows; all are saved in one batch at the end.
        DynamicObject[] contracts = BusinessDataServiceHelper.load(Arrays.stream(BusinessDataServiceHelper.load("er_contractbill", "id",
                new QFilter[]{new QFilter("frameworkcontract", "!=", true)})).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("er_contractbill"));
        for (DynamicObject contract : contracts) {
            upgradeContractData(contract);
        }
        SaveServiceHelper.save(contracts);
    }

    /** 刷新全部立项单的金额 */
    public static void upgradeApplyProjectData() {
        // The empty filter array selects every apply project bill.
        DynamicObject[] projects = BusinessDataServiceHelper.load(Arrays.stream(BusinessDataServiceHelper.load("er_applyprojectbill", "id",
                new QFilter[0])).map(DynamicObject::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("er_applyprojectbill"));
        for (DynamicObject project : projects) {
            upgradeApplyProjectData(project);
        }
        SaveServiceHelper.save(projects);
    }

    /**
     * 按关联单据重算立项单金额：核定金额为立项明细核定金额之和；合同金额为引用它的合同台账单（已提交）的项目冲销金额，
     * 暂估金额为引用它的暂估单（已提交）的核定金额，在途金额为引用它的对公报销单（已提交未付）的扣借款后金额，
     * 已付金额为已付款对公报销单的核定金额；未付=核定-已付，可用=未付-在途-合同-暂估
     */
    public static void upgradeApplyProjectData(DynamicObject project) {
        Object id = project.getPkValue();
        BigDecimal approve = sum(project.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
        BigDecimal contract = sumLinked("er_contractbill", "projectentryentity", "sourcebillid", id, ON_WAY_OR_PAID, "projectwriteoffamount");
        BigDecimal costimate = sumLinked("er_costestimatebill", "expenseentryentity", "wbsrcbillid", id, ON_WAY_OR_PAID, "expeapprovecurramount");
        BigDecimal onWay = sumLinked("er_publicreimbursebill", "expenseentryentity", "wbsrcbillid", id, ON_WAY, "expnonpayamount");
        BigDecimal payed = sumLinked("er_publicreimbursebill", "expenseentryentity", "wbsrcbillid", id, PAID, "expeapprovecurramount");
        project.set("approveamount", approve);
        project.set("contractamount", contract);
        project.set("costimateamount", costimate);
        project.set("nonpayamount", onWay);
        project.set("payamount", payed);
        // E.g. approved 1000, paid 300, in progress 200, contract 100 and estimate 50 give
        // notpayamount 700 and availableamount 350.
        project.set("notpayamount", approve.subtract(payed));
        project.set("availableamount", approve.subtract(payed).subtract(onWay).subtract(contract).subtract(costimate));
    }

    /**
     * 按关联的对公报销单（关联合同分录）重算合同台账金额：已付款的关联付款金额计入已付金额，已提交未付的计入在途金额；
     * 未付=合同金额-已付，可用=未付-在途（本位币、原币各一套）
     */
    public static void upgradeContractData(DynamicObject contract) {
        Object id = contract.getPkValue();
        DynamicObjectCollection exps = contract.getDynamicObjectCollection("expenseentryentity");
        BigDecimal payed = sumLinked("er_publicreimbursebill", "contractentry", "contractsid", id, PAID, "contractnonpayamount");
        BigDecimal oriPayed = sumLinked("er_publicreimbursebill", "contractentry", "contractsid", id, PAID, "oricontractnonpayamount");
        BigDecimal onWay = sumLinked("er_publicreimbursebill", "contractentry", "contractsid", id, ON_WAY, "contractnonpayamount");
        BigDecimal oriOnWay = sumLinked("er_publicreimbursebill", "contractentry", "contractsid", id, ON_WAY, "oricontractnonpayamount");
        // Local and original currency each use their own amount field; e.g. expenses 1000, paid
        // 400 and in progress 100 give notpayamount 600 and availableamount 500.
        BigDecimal notPay = sum(exps, "currexpenseamount").subtract(payed);
        BigDecimal oriNotPay = sum(exps, "expenseamount").subtract(oriPayed);
        contract.set("payamount", payed);
        contract.set("notpayamount", notPay);
        contract.set("nonpayamount", onWay);
        contract.set("availableamount", notPay.subtract(onWay));
        contract.set("orinotpayamount", oriNotPay);
        contract.set("orinonpayamount", oriOnWay);
        contract.set("oriavailableamount", oriNotPay.subtract(oriOnWay));
    }

    /**
     * ON_WAY and PAID share no status, and ON_WAY_OR_PAID is their union, used where both
     * in-progress and paid bills count.
     */
    private static final List<String> ON_WAY = Arrays.asList("B", "C", "E", "F");
    private static final List<String> PAID = Collections.singletonList("G");
    private static final List<String> ON_WAY_OR_PAID = Arrays.asList("B", "C", "E", "F", "G");

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        // An empty collection sums to zero.
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 某实体单据（状态在列）中，分录的关联字段为 id 的行的金额之和 */
    private static BigDecimal sumLinked(String entity, String entry, String linkField, Object id, List<String> statuses, String amountField) {
        // Queries the entry-level link and amount columns under the aliases link and amount,
        // filtered by the link id and the bill status.
        return QueryServiceHelper.query(entity, entry + "." + linkField + " link," + entry + "." + amountField + " amount",
                new QFilter[]{new QFilter(entry + "." + linkField, "=", id), new QFilter("billstatus", "in", statuses)}).stream()
                .filter(row -> QFilter.same(row.get("link"), id)).map(row -> row.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
