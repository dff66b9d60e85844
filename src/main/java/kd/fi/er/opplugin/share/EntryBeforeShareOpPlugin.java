/*
 * Checks the pre-share data of expense bills during an operation. A validator takes each bill in
 * turn. If pre-sharing is off, it wipes the bill's share data without reporting anything. If it is
 * on, it needs a share rule and then checks the rule rows under each expense entry against that
 * rule and the share method. A failed check adds one error message for the bill. Before the
 * transaction begins, every bill is also passed to
 * ERHandleBeforeShareService.buildAndGetDoneEntrys.
 */
package kd.fi.er.opplugin.share;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.share.ERHandleBeforeShareService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据分摊校验
 */
public class EntryBeforeShareOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The field list comes from OperateUtils.addAllFields, using the entity type and the
        // operation metadata.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    Boolean isShare = bill.getBoolean("isbeforeshare");
                    // Here the validator changes the bill instead of rejecting it. It clears the
                    // rule dates, the shared flag, every expense entry's rule rows and the share
                    // detail rows, and it adds no error.
                    if (!isShare) {
                        bill.set("sharerule_startdate", null);
                        bill.set("sharerule_enddate", null);
                        bill.set("isshared", false);
                        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                        if (waitEntrys != null && waitEntrys.size() > 0) {
                            for (int i = 0; i < waitEntrys.size(); i++) {
                                DynamicObject expenEntry = waitEntrys.get(i);
                                DynamicObjectCollection shareEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
                                if (shareEntrys != null && shareEntrys.size() > 0) {
                                    shareEntrys.clear();
                                }
                            }
                        }
                        DynamicObjectCollection shareDetailEntrys = bill.getDynamicObjectCollection("sharedetailentry");
                        if (shareDetailEntrys != null && shareDetailEntrys.size() > 0) {
                            shareDetailEntrys.clear();
                        }
                    } else {
                        // With pre-sharing on, a share rule is required; a failing bill is
                        // skipped and validation goes on with the next bill.
                        Object shareRule = bill.get("sharerule");
                        if (shareRule == null) {
                            addErrorMessage(billEntity, ResManager.loadKDString("请填写分摊规则。", "EntryBeforeShareOpPlugin_2", "fi-er-opplugin", new Object[0]));
                            continue;
                        }

                        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                        if (waitEntrys != null && waitEntrys.size() > 0) {
                            // The loop index becomes expenIndex, so messages count expense rows
                            // from 1.
                            for (int i = 0; i < waitEntrys.size(); i++) {
                                DynamicObject expenEntry = waitEntrys.get(i);
                                DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
                                // Stops at the first expense entry that fails, so only one error
                                // is reported per bill; later bills are still checked.
                                if (!validateEntryRule(billEntity, bill, ruleEntrys, i)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Returns false after adding exactly one error, and true when the entry passes. A
            // share rule other than orgrule, monthrule or yearrule passes as soon as the entry has
            // at least one rule row.
            private Boolean validateEntryRule(ExtendedDataEntity billEntity, DynamicObject bill, DynamicObjectCollection ruleEntrys, int expenIndex) {
                IDataEntityType entityType = bill.getDataEntityType();
                String entityId = entityType.getName();
                // For other bill types the prefix stays empty and the message starts with its own
                // text. The row shown is expenIndex + 1, so index 0 appears as row 1.
                String expenEntryTips = "";
                if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                    expenEntryTips = String.format(ResManager.loadKDString("在第%s行立项明细中", "EntryBeforeShareOpPlugin_0", "fi-er-opplugin", new Object[0]), expenIndex + 1);
                }
                if (ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                    expenEntryTips = String.format(ResManager.loadKDString("在第%s行暂估明细中", "EntryBeforeShareOpPlugin_1", "fi-er-opplugin", new Object[0]), expenIndex + 1);
                }
                // An entry with null or empty rule rows fails here, whatever the rule is.
                if (ruleEntrys == null || ruleEntrys.isEmpty()) {
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("%s分摊明细为空，请填写分摊明细。", "EntryBeforeShareOpPlugin_3", "fi-er-opplugin", new Object[0]), expenEntryTips));
                    return false;
                }

                Object shareMethod = bill.get("sharemethod");
                Object shareRule = bill.get("sharerule");
                // The rule is compared through String.valueOf, so its text value is what selects
                // the branch.
                if (StringUtils.equals("orgrule", String.valueOf(shareRule))) {
                    BigDecimal sumShareRate = BigDecimal.ZERO;
                    // index is the 1-based rule row used in messages. It only moves on after a row
                    // passes.
                    int index = 1;
                    for (DynamicObject obj : ruleEntrys) {
                        DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany_orgrule");
                        DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept_orgrule");
                        BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
                        // The department is checked before the company, so a row missing both
                        // reports only the department.
                        if (null == entryCostDept) {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("%1$s请填写“分摊明细”第%2$s行“费用承担部门”字段。", "EntryBeforeShareOpPlugin_15", "fi-er-opplugin", new Object[0]), expenEntryTips, index));
                            return false;
                        }
                        if (null == entryCostCompany) {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("%1$s请填写“分摊明细”第%2$s行“费用承担公司”字段。", "EntryBeforeShareOpPlugin_16", "fi-er-opplugin", new Object[0]), expenEntryTips, index));
                            return false;
                        }
                        // With the rate method, which is matched ignoring case, a zero rate counts
                        // as missing, just like a null one.
                        if ("rate".equalsIgnoreCase((String) shareMethod) && (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0)) {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("%1$s请填写“分摊明细”第%2$s行“分摊比例”字段。", "EntryBeforeShareOpPlugin_17", "fi-er-opplugin", new Object[0]), expenEntryTips, index));
                            return false;
                        }
                        sumShareRate = sumShareRate.add(doing_shareRate);
                        index++;
                    }
                    // compareTo ignores scale, so 100.00 equals 100. For example, rows of 40 and
                    // 60 pass, while three rows of 33.33 add up to 99.99 and fail.
                    BigDecimal shareRate = new BigDecimal(100);
                    if ("rate".equalsIgnoreCase((String) shareMethod) && sumShareRate.compareTo(shareRate) != 0) {
                        addErrorMessage(billEntity, String.format(ResManager.loadKDString("%s分摊比例合计不等于100%%，请先修改分摊比例。", "EntryBeforeShareOpPlugin_8", "fi-er-opplugin", new Object[0]), expenEntryTips));
                        return false;
                    }
                    // shareAmountValidate returns true when it has found an error, so true here
                    // means this entry fails.
                    if ("amount".equalsIgnoreCase((String) shareMethod)) {
                        if (shareAmountValidate(billEntity)) {
                            return false;
                        }
                    }
                }
                if (StringUtils.equals("monthrule", String.valueOf(shareRule)) || StringUtils.equals("yearrule", String.valueOf(shareRule))) {
                    BigDecimal sumShareRate = BigDecimal.ZERO;
                    // The set detects repeated months. Date equality uses the exact millisecond
                    // value, so two dates in the same month but on different days count as
                    // different. For example, rows for Jan, Feb and Jan give a set of size 2
                    // against 3 rows, which is an error.
                    Set<Date> allMonth = new HashSet<>(4);
                    int index = 1;
                    for (DynamicObject obj : ruleEntrys) {
                        Date entryMonth = obj.getDate("entrymonth_monthrule");
                        BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
                        if (null == entryMonth) {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("%1$s请填写“分摊明细”第%2$s行“月份”字段。", "EntryBeforeShareOpPlugin_18", "fi-er-opplugin", new Object[0]), expenEntryTips, index));
                            return false;
                        }
                        allMonth.add(entryMonth);

                        if ("rate".equalsIgnoreCase((String) shareMethod) && (null == doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO) == 0)) {
                            addErrorMessage(billEntity, String.format(ResManager.loadKDString("%1$s请填写“分摊明细”第%2$s行“分摊比例”字段。", "EntryBeforeShareOpPlugin_19", "fi-er-opplugin", new Object[0]), expenEntryTips, index));
                            return false;
                        }
                        sumShareRate = sumShareRate.add(doing_shareRate);
                        index++;
                    }
                    // The duplicate check runs only after every row has passed, so a missing month
                    // or rate is reported first.
                    if (allMonth.size() != ruleEntrys.size()) {
                        addErrorMessage(billEntity, String.format(ResManager.loadKDString("%s分摊明细月份重复，请修改。", "EntryBeforeShareOpPlugin_10", "fi-er-opplugin", new Object[0]), expenEntryTips));
                        return false;
                    }

                    BigDecimal shareRate = new BigDecimal(100);
                    if ("rate".equalsIgnoreCase((String) shareMethod) && sumShareRate.compareTo(shareRate) != 0) {
                        addErrorMessage(billEntity, String.format(ResManager.loadKDString("%s分摊比例合计不等于100%%，请先修改分摊比例。", "EntryBeforeShareOpPlugin_8", "fi-er-opplugin", new Object[0]), expenEntryTips));
                        return false;
                    }
                    if ("amount".equalsIgnoreCase((String) shareMethod)) {
                        if (shareAmountValidate(billEntity)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            // Checks every expense entry of the bill, not just the one being validated. It returns
            // true once an error has been added.
            private boolean shareAmountValidate(ExtendedDataEntity billEntity) {
                DynamicObjectCollection expEntrys = billEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
                String itemName = ((IDataEntityProperty) billEntity.getDataEntity().getDynamicObjectType().getProperties().get("expenseentryentity")).getDisplayName().getLocaleValue_zh_CN();
                HashSet<Integer> indexs = new HashSet<>();
                // For each expense entry, the rule rows' share amounts are added up and compared
                // with the approved amount.
                for (int i = 0; i < expEntrys.size(); i++) {
                    BigDecimal approveamount = ((DynamicObject) expEntrys.get(i)).getBigDecimal("expeapproveamount");
                    BigDecimal sumShareAmount = BigDecimal.ZERO;
                    DynamicObjectCollection ruleEntrys = ((DynamicObject) expEntrys.get(i)).getDynamicObjectCollection("expenseentryentity_rule");
                    for (int j = 0; j < ruleEntrys.size(); j++) {
                        DynamicObject ruleEntry = ruleEntrys.get(j);
                        BigDecimal shareAppAmount = ruleEntry.getBigDecimal("shareappamount_comrule");
                        // A zero share amount stops the check at once. The message names expense
                        // row i + 1 and rule row j + 1.
                        if (shareAppAmount.compareTo(BigDecimal.ZERO) == 0) {
                            String format = String.format(ResManager.loadKDString("请填写立项明细第%1$s行，第%2$s行分摊金额或核定金额。", "EntryBeforeShareOpPlugin_11", "fi-er-opplugin", new Object[0]),
                                    Integer.valueOf(i + 1),
                                    Integer.valueOf(j + 1)
                            );
                            addErrorMessage(billEntity, format);
                            return true;
                        }
                        sumShareAmount = sumShareAmount.add(shareAppAmount);
                    }
                    // Mismatched entries are collected as 1-based row numbers instead of stopping.
                    // For example, an approved 100 with rule amounts 30 and 60 sums to 90, so that
                    // row is added.
                    if (sumShareAmount.compareTo(approveamount) != 0) {
                        indexs.add(i + 1);
                    }
                }

                if (indexs.size() != 0) {
                    // A single message reports every mismatched row, formatted from the set, for
                    // example [1, 3].
                    addErrorMessage(billEntity, String.format(ResManager.loadKDString("第%s行申请金额不等于分摊金额合计。", "EntryBeforeShareOpPlugin_12", "fi-er-opplugin", new Object[0]), indexs));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * For each bill, calls buildAndGetDoneEntrys with false before the transaction begins. This
     * runs after the validator added in onAddValidators.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (kd.bos.dataentity.entity.DynamicObject bill : e.getDataEntities()) {
            ERHandleBeforeShareService.buildAndGetDoneEntrys(bill, false);
        }
    }
}
