/*
 * Loads contract ledger data and checks it before the operation runs. onPreparePropertys names the
 * header and entry fields that the checks read, then has OperateUtils add every field of the bill.
 * onAddValidators registers one inline validator and two shared ones, for project amounts and
 * contract codes. The inline validator checks each bill in turn: duplicate term codes and names,
 * the contract party rules for apply and change bills, and the payment plan of non-framework
 * contracts. Errors attach to the bill being checked, and many failed checks jump to the next bill
 * with continue, so a bill often reports only its first party or plan problem.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractCodeValidator;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractProjectAmountValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同台账操作插件
 *
 */

public class ContractToChangeBillOp extends AbstractOperationServicePlugIn {

    /**
     * The platform loads only the listed fields into the entities handed to the validators, so any
     * key read below (signcontract, itemfrom, wbsrcbillid, paypercent and so on) has to be
     * loadable through this list or through the all-fields call at the end.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 1、需要加载的字段
        e.getFieldKeys().add("frameworkcontract");
        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("projectentryentity");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("contractcurrency");
        e.getFieldKeys().add("payterms");
        e.getFieldKeys().add("expenseitem");
        e.getFieldKeys().add("paymenttypeid");
        e.getFieldKeys().add("changerate");
        e.getFieldKeys().add("termentry");
        e.getFieldKeys().add("itemcode");
        e.getFieldKeys().add("itemname");
        e.getFieldKeys().add("itemcontent");
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("oriapplyamount");
        e.getFieldKeys().add("changeamount");
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("contractamount");
        e.getFieldKeys().add("acexpeapproveamount");
        e.getFieldKeys().add("entryorichangeamount");
        e.getFieldKeys().add("entrycontractamount");
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("expenseamount");
        e.getFieldKeys().add("itemfrom");
        e.getFieldKeys().add("orientryamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("projectcanamount");
        e.getFieldKeys().add("changerate");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("paybyrata");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("availableamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("wbsrcbillid");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("srcbilltype");
        e.getFieldKeys().add("oriavailableamount");
        e.getFieldKeys().add("contractcode");
        e.getFieldKeys().add("projectcurrency");
        e.getFieldKeys().add("oriprojectcanamount");
        e.getFieldKeys().add("entrycurrency");
        e.getFieldKeys().add("oriprojectwriteoffamount");
        e.getFieldKeys().add("projectwriteoffamount");
        e.getFieldKeys().add("stdbilltype");
        e.getFieldKeys().add("signcontract");

        // 2、将所有字段放入事件参数
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);

    }

    /**
     * 添加合同台账的数据校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The inline validator walks every bill in the batch that getDataEntities returns and
        // reports errors on each one separately.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // Inside this loop, continue skips the rest of the current bill's checks and moves
                // to the next bill. A break inside the payment-plan row loop only leaves that row
                // loop.
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {

                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String detailType = dataEntity.getString("detailtype");
                    String changetype = dataEntity.getString("changetype");
                    // The same term entry collection feeds both duplicate checks below.
                    DynamicObjectCollection itemcodeTermentry = dataEntity.getDynamicObjectCollection("termentry");


                    // 合同条款 条款编号重复校验
                    Map<String, List<DynamicObject>> termentrys1 = itemcodeTermentry.stream()
                            .filter(it -> it.get("itemcode") != null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemcode")));
                    // Rows with a null itemcode are filtered out before grouping, so a blank code
                    // is never reported. Grouping by the string value gives one error for each
                    // repeated code. For example, three rows with code "T01" give one group of
                    // size 3 and one message naming "T01".
                    termentrys1.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if (value.size() > 1) {
                            String err1 = String.format(ResManager.loadKDString("合同条款的条款编号“%s”重复。", "ContractToChangeBillOp_3", "fi-er-opplugin", new Object[0]), itr.getKey());
                            addErrorMessage(extendedDataEntity, err1);
                        }
                    });

                    // 合同条款 条款名称重复校验
                    Map<String, List<DynamicObject>> termentrys2 = itemcodeTermentry.stream()
                            .filter(it -> it.get("itemname") != null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemname")));
                    // This works like the code check, but on itemname. Neither duplicate check
                    // uses continue, so a bill can report duplicate codes and duplicate names
                    // together, and the party and plan checks still run afterwards.
                    termentrys2.entrySet().forEach(itr -> {
                        List<DynamicObject> value = itr.getValue();
                        if (value.size() > 1) {
                            String err1 = String.format(ResManager.loadKDString("合同条款的条款名称“%s”重复。", "ContractToChangeBillOp_4", "fi-er-opplugin", new Object[0]), itr.getKey());
                            addErrorMessage(extendedDataEntity, err1);
                        }
                    });


                    // The party rules run only for the apply and change detail types, compared
                    // without regard to case. Any other type goes straight to the payment-plan
                    // checks.
                    if (detailType.equalsIgnoreCase("biztype_applybill")
                            || detailType.equalsIgnoreCase("biztype_changebill")) {
                        // 合同各方必须含一个甲方和一个乙方，且同一方的签约方类型须相同

                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("contractpartyentry");
                        // A signcontract of "0" marks party A and "1" marks party B. findAny is
                        // used only to test whether at least one row of each side exists.
                        DynamicObject parta = dynamicObjectCollection.stream().filter(v -> "0".equals(v.getString("signcontract"))).findAny().orElse(null);
                        DynamicObject partb = dynamicObjectCollection.stream().filter(v -> "1".equals(v.getString("signcontract"))).findAny().orElse(null);

                        // These sets collect the partytype values of each side. Two party A rows
                        // with different partytype values give a set of size 2, which fails the
                        // "same type" rule at 155.
                        Set<String> collectA = dynamicObjectCollection.stream().filter(v -> "0".equals(v.getString("signcontract"))).map(p -> p.getString("partytype")).collect(Collectors.toSet());
                        Set<String> collectB = dynamicObjectCollection.stream().filter(v -> "1".equals(v.getString("signcontract"))).map(p -> p.getString("partytype")).collect(Collectors.toSet());


                        // If either side is missing, the later party checks are pointless, so the
                        // bill is skipped after a single error.
                        if (parta == null || partb == null) {
                            String err = ResManager.loadKDString("合同台账至少有一个甲方和一个乙方，请检查数据。", "ContractToChangeBillOp_10", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err);
                            continue;
                        }

                        if (collectA.size() > 1) {
                            String err = ResManager.loadKDString("甲方签约方类型须相同。", "ContractToChangeBillOp_11", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err);
                            continue;
                        }

                        if (collectB.size() > 1) {
                            String err = ResManager.loadKDString("乙方签约方类型须相同。", "ContractToChangeBillOp_12", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err);
                            continue;
                        }

                        // Each side keeps a row count and a set of distinct contractparty primary
                        // keys, and a mismatch means a repeated party. For example, two party B
                        // rows that both point to id 1001 give pB = 2 but a set size of 1. Rows
                        // with a null contractparty are neither counted nor added. A signcontract
                        // of "2" is tracked as the other side.
                        Set<Long> collectPA = new HashSet<>();
                        Set<Long> collectPB = new HashSet<>();
                        Set<Long> collectPother = new HashSet<>();
                        int pA = 0, pB = 0, pOther = 0;
                        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                            DynamicObject partyDynamicObject = dynamicObjectCollection.get(i);
                            String signcontract = partyDynamicObject.getString("signcontract");
                            DynamicObject contractparty = partyDynamicObject.getDynamicObject("contractparty");
                            if ("0".equals(signcontract) && contractparty != null) {
                                collectPA.add((Long) contractparty.getPkValue());
                                pA++;
                            } else if ("1".equals(signcontract) && contractparty != null) {
                                collectPB.add((Long) contractparty.getPkValue());
                                pB++;
                            } else if ("2".equals(signcontract) && contractparty != null) {
                                collectPother.add((Long) contractparty.getPkValue());
                                pOther++;
                            }

                        }
                        // 甲方、乙方、其他方各自不能存在重复的签约方
                        StringBuilder stb = new StringBuilder();
                        // The messages for all three sides are joined into one error, so every
                        // side with a repeated party is reported at once.
                        if (collectPA.size() != pA) {
                            String err = ResManager.loadKDString("存在相同的甲方，请修改后提交。", "EM-E-182135", "fi-er-opplugin", new Object[0]);
                            stb.append(err);

                        }
                        if (collectPB.size() != pB) {
                            String err = ResManager.loadKDString("存在相同的乙方，请修改后提交。", "EM-E-218242", "fi-er-opplugin", new Object[0]);
                            stb.append(err);

                        }
                        if (collectPother.size() != pOther) {
                            String err = ResManager.loadKDString("存在相同的其他方，请修改后提交。", "EM-E-667004", "fi-er-opplugin", new Object[0]);
                            stb.append(err);

                        }
                        // An empty builder means no side had a repeated party, and the bill goes
                        // on to the payment-plan checks.
                        if (StringUtils.isNotEmpty(stb.toString())) {
                            addErrorMessage(extendedDataEntity, stb.toString());
                            continue;
                        }

                    }



                    // 非框架合同校验付款计划
                    boolean frameworkContract = dataEntity.getBoolean("frameworkcontract");
                    // Framework contracts skip every payment-plan check below.
                    if (!frameworkContract) {
                        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                        // An empty plan is an error only when the ErStdConfig key
                        // "contratct.expenseentity.must" reads "true". Otherwise an empty plan
                        // gets past this point, and with paybyrata set, its percentage sum of 0
                        // then fails at 286.
                        if (expenseEntrys.size() == 0 && "true".equals(ErStdConfig.get("contratct.expenseentity.must"))) {
                            String err = ResManager.loadKDString("请填写“付款计划”。", "ContractToChangeBillOp_5", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, err);
                            continue;
                        }
                        // 只提示第一条金额为0的付款计划行
                        for (int i = 0; i < expenseEntrys.size(); i++) {
                            DynamicObject expDynamicObject = expenseEntrys.get(i);
                            BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");
                            BigDecimal orientryamount = expDynamicObject.getBigDecimal("orientryamount");
                            String itemfrom = expDynamicObject.getString("itemfrom");
                            // Both messages take the 1-based row number, so the row at index 0 is
                            // reported as row 1.
                            String err = String.format(ResManager.loadKDString("请填写“付款计划”第%1$s行：“含税金额”。", "ContractToChangeBillOp_0", "fi-er-opplugin", new Object[0]), i + 1);
                            String err2 = String.format(ResManager.loadKDString("请填写“付款计划”第%1$s行：“变更税额”。", "ContractToChangeBillOp_1", "fi-er-opplugin", new Object[0]), i + 1);

                            // For change bills with changetype A or C, only rows whose itemfrom is
                            // "0" are checked. Such a row fails if either expenseamount or
                            // orientryamount is zero. Rows with any other itemfrom pass, and the
                            // loop goes on.
                            if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) || "C".equals(changetype))) {
                                // 变更单中来源为 0 的付款计划行，金额不能为0

                                if ("0".equals(itemfrom) && (expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                                    addErrorMessage(extendedDataEntity, err2);
                                    break;
                                }
                            } else {
                                // For apply bills every row is checked until the first one with a
                                // zero amount. The continue here just moves on to the next row.
                                if (detailType.equalsIgnoreCase("biztype_applybill")) {
                                    if (expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0) {
                                        addErrorMessage(extendedDataEntity, err);
                                        break;
                                    } else {
                                        continue;
                                    }

                                } else {
                                    // For any other detail type, or a change bill of another
                                    // changetype, the loop exits after the first row without
                                    // checking any row.
                                    break;
                                }
                            }
                        }
                        // The headroom check runs only for change bills of type A or C that have
                        // at least one plan row.
                        if (detailType.equalsIgnoreCase("biztype_changebill")
                                && ("A".equals(changetype) || "C".equals(changetype))
                                && expenseEntrys != null
                                && expenseEntrys.size() > 0) {
                            // Both totals are sums over all plan rows: currexpenseamount in base
                            // currency, and expenseamount compared with the original-currency
                            // balance at 277.
                            BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseEntrys, "currexpenseamount");
                            BigDecimal expenseamount = AmountUtils.getEntryAmount(expenseEntrys, "expenseamount");
                            BigDecimal availableamount = dataEntity.getBigDecimal("availableamount");
                            BigDecimal oriavailableamount = dataEntity.getBigDecimal("oriavailableamount");
                            // Only the first row's wbsrcbillid is used to find the ledger bill
                            // whose balance is checked.
                            long wbsrcbillid = ((DynamicObject) expenseEntrys.get(0)).getLong("wbsrcbillid");
                            // queryOne returns the stored balances of the ledger bill. If it
                            // returns null, the header values of the current bill are kept as the
                            // balances.
                            DynamicObject contract = QueryServiceHelper.queryOne("er_contractbill", "id,availableamount,oriavailableamount",
                                    new QFilter[]{new QFilter("id", "=", wbsrcbillid)});
                            // 查不到原合同台账时使用单据上的可用金额
                            if (contract != null) {
                                // 本位币可用金额
                                availableamount = contract.getBigDecimal("availableamount");
                                // 原币可用金额
                                oriavailableamount = contract.getBigDecimal("oriavailableamount");
                            }
                            // 变更金额本位币合计不允许超出合同台账可用金额。
                            if (currexpenseamount.add(availableamount).compareTo(BigDecimal.ZERO) < 0) {
                                // A change total plus the available balance that falls below zero
                                // means a reduction larger than what is left. For example, an
                                // available 500 with a change total of -600 gives -100, which is
                                // an error. A change of -500 gives 0 and passes.
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("\u53d8\u66f4\u91d1\u989d\u672c\u4f4d\u5e01\u5408\u8ba1\u4e0d\u5141\u8bb8\u8d85\u51fa\u5408\u540c\u53f0\u8d26\u5355\u53ef\u7528\u91d1\u989d\u3002", "RelationContractAmountValidator_8", "fi-er-opplugin", new Object[0])));
                                continue;
                            }
                            // 变更金额原币合计不允许超出合同台账可用金额（原币）。
                            if (expenseamount.add(oriavailableamount).compareTo(BigDecimal.ZERO) < 0) {
                                // This is the same test in original currency. It is reached only
                                // when the base-currency test passed, because that failure
                                // continues to the next bill.
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("\u53d8\u66f4\u91d1\u989d\u539f\u5e01\u5408\u8ba1\u4e0d\u5141\u8bb8\u8d85\u51fa\u5408\u540c\u53f0\u8d26\u5355\u53ef\u7528\u91d1\u989d\uff08\u539f\u5e01\uff09\u3002", "RelationContractAmountValidator_18", "fi-er-opplugin", new Object[0])));
                                continue;
                            }
                        }


                        // With paybyrata set, the percentages must add up to exactly 100 and the
                        // amounts must then match the header's prorataamount.
                        boolean paybyrata = dataEntity.getBoolean("paybyrata");
                        if (paybyrata) {
                            // The percentages are summed over all rows, and an empty plan yields
                            // 0. compareTo ignores scale, so 30 + 30 + 40.00 equals 100, while 30
                            // + 30 + 30 = 90 fails.
                            BigDecimal paypercent = expenseEntrys.stream().map(v -> v.getBigDecimal("paypercent")).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
                            if (paypercent.compareTo(new BigDecimal(100)) != 0) {
                                String err = ResManager.loadKDString("付款比例合计必须等于100%，请先修改付款比例。", "ContractToChangeBillOp_2", "fi-er-opplugin", new Object[0]);
                                addErrorMessage(extendedDataEntity, err);
                                continue;
                            }
                            else {
                                // 按比例分摊时，付款计划分录含税金额合计必须等于单头的按比例分摊金额
                                BigDecimal prorataamount = dataEntity.getBigDecimal("prorataamount");
                                // The expenseamount values are summed and compared exactly with
                                // the header's prorataamount. For example, rows of 300 and 700
                                // pass against 1000, while 300 and 699.99 fail.
                                BigDecimal totalexpenseamount = expenseEntrys.stream().map(v -> v.getBigDecimal("expenseamount")).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);

                                if(totalexpenseamount.compareTo(prorataamount) != 0){
                                    String err = ResManager.loadKDString("付款计划分录含税金额合计不等于单头合同金额。", "ContractToChangeBillOp_9", "fi-er-opplugin", new Object[0]);
                                    addErrorMessage(extendedDataEntity, err);
                                    continue;
                                }

                            }

                        }
                    }




                }

            }
        });

        // 合同台账项目金额校验
        e.addValidator(new ErContractProjectAmountValidator());
        // 合同编码校验
        e.addValidator(new ErContractCodeValidator());
    }

}
