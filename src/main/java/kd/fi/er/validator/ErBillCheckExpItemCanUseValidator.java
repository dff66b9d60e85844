/*
 * On submit, checks that each expense entry's expense item is among the enabled items available to
 * that entry. When it is not, a per-row error naming the 1-based row is added. isNeedToCheck
 * decides for each bill whether the check applies. The enabled-item lists are cached by cost
 * department across rows and bills within one validator instance.
 */
package kd.fi.er.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 提交 事中检查
 *
 */
public class ErBillCheckExpItemCanUseValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // These extra fields are loaded so that link data, specialbill, detailtype, reimbursetype
        // and bizitem are present on the entities this validator reads.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billhead_lk");
        preparePropertys.add("billhead_lk_stableid");
        preparePropertys.add("billhead_lk_sbillid");
        preparePropertys.add("expenseentryentity_lk");
        preparePropertys.add("expenseentryentity_lk_stableid");
        preparePropertys.add("expenseentryentity_lk_sbillid");
        preparePropertys.add("specialbill");
        preparePropertys.add("detailtype");
        preparePropertys.add("reimbursetype");
        preparePropertys.add("bizitem");
        return preparePropertys;
    }

    /**
     * Keyed by the entry's cost department id. A list is fetched with the first row seen for a
     * department and reused for later rows with the same department.
     */
    private final Map<Long, List<Long>> enableExpItemMap = new HashMap<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject company = bill.getDynamicObject("company");
            // Bills without a company are not checked.
            if (company == null) {
                continue;
            }
            // 判断是否需要进行校验
            if (!isNeedToCheck(bill)) {
                continue;
            }
            DynamicObjectCollection expColl = bill.getDynamicObjectCollection("expenseentryentity");

            for (int rowIndex = 0; rowIndex < expColl.size(); rowIndex++) {
                DynamicObject row = expColl.get(rowIndex);
                // 获取 可使用的 费用项目
                Long costDept = ErCommonUtils.getPk(row.getDynamicObject("entrycostdept"));
                List<Long> relExpenseItems = null;
                // A null cost department id is a valid HashMap key, so rows without a cost
                // department share one cached list.
                if ((relExpenseItems = enableExpItemMap.get(costDept)) == null) {
                    enableExpItemMap.put(costDept, (relExpenseItems = ExpenseItemServiceHelper.getAllEnableExpItemNoLeaf(row)));
                }
                DynamicObject expenseItem = row.getDynamicObject("expenseitem");
                Long expenseItemId = ErCommonUtils.getPk(expenseItem);

                // Rows with no expense item are not reported.
                if (null != expenseItemId && !relExpenseItems.contains(expenseItemId)) {
                    String errorMessage2 = ResManager.loadKDString("第%1$s行，费用项目没有关联此单，不允许提交。",
                            "ErBillCheckExpItemCanUseValidator_1", "fi-er-opplugin", new Object[0]);
                    // rowIndex is zero-based, so the first entry is reported as row 1.
                    this.addErrorMessage(dataEntity, String.format(errorMessage2, rowIndex + 1));
                }
            }
        }
    }

    protected boolean isNeedToCheck(DynamicObject bill) {
        String formId = bill.getDynamicObjectType().getName();
        // 付款申请单 直接跳过
        if (ErEntityTypeUtils.isApplyPayBill(formId)) {
            return false;
        }
        String needCheck = ErStdConfig.get("datacheck.expitem_can_use");
        // 根据配置判断是否开启 费用项目校验
        if (StringUtils.isNotBlank(needCheck)) {
            // When the setting is present it decides alone. "true" in any letter case enables the
            // check for every other bill type, and any other non-blank value disables it. In both
            // cases the type rules below are skipped.
            return Boolean.parseBoolean(needCheck);
        }

        // 仅校验借款单、日常申请单、日常报销单、对公报销单
        if (!ErEntityTypeUtils.isDailyLoanBill(formId) && !ErEntityTypeUtils.isDailyApplyBill(formId)
                && !ErEntityTypeUtils.isDailyReimburseBill(formId) && !ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            return false;
        }
        // 对公报销单 detailtype 不是 biztype_other 时跳过
        if (bill.getDataEntityType().getProperties().containsKey("detailtype")
                && !StringUtils.equalsIgnoreCase(bill.getString("detailtype"), "biztype_other")
                && ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            return false;
        }
        // 特殊单据 跳过
        if (bill.getDataEntityType().getProperties().containsKey("specialbill")
                && StringUtils.isNotBlank(bill.getString("specialbill"))) {
            return false;
        }
        return true;
    }
}
