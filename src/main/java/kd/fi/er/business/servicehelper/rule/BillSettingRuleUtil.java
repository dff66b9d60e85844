/*
 * Enforces required fields on expense bills by type. getBillSettingRuleInfo finds the rule for the
 * bill's entity name and its reimbursement type or trip reason, then lists the rule's field rows
 * in a BillSettingRuleInfo. checkMustInput tests each listed field on the bill head or on every
 * expense entry row. It returns one localized message per gap, labelled through getDisplayName.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据规则设置（er_billsettingrule）：按单据（billtype）和报销类型或差旅事由（settingtype）设置必须填写的字段（mustinputentry.field）
 */
public class BillSettingRuleUtil {

    /** 表头字段未填报一条；分录字段每行未填各报一条 */
    public static List<String> checkMustInput(ExtendedDataEntity dataEntity, BillSettingRuleInfo ruleInfo) {
        DynamicObject bill = dataEntity.getDataEntity();
        List<String> messages = new ArrayList<>();
        for (String field : ruleInfo.getMustInputFields()) {
            // A field that the head type knows is checked only on the head. Any other name is
            // looked up on expenseentryentity rows.
            if (bill.getDynamicObjectType().getProperty(field) != null) {
                if (isEmpty(bill.get(field))) {
                    messages.add(String.format(ResManager.loadKDString("请填写“%s”。", "BillSettingRuleUtil_0", "fi-er-business"),
                            getDisplayName(bill, field)));
                }
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
                if (isEmpty(entry.get(field))) {
                    // Rows are named by their seq value, so a gap on seq 3 reports row 3.
                    messages.add(String.format(ResManager.loadKDString("第%1$s行，请填写“%2$s”。", "BillSettingRuleUtil_1", "fi-er-business"),
                            entry.get("seq"), getDisplayName(entry, field)));
                }
            }
        }
        return messages;
    }

    /** 单据的报销类型（reimbursetype）或差旅事由（tripreason）的规则设置；没有时为 null */
    public static BillSettingRuleInfo getBillSettingRuleInfo(DynamicObject bill) {
        // Bills with a reimbursetype field use it, and all others use tripreason. A missing value
        // means no rule applies.
        Long type = ErCommonUtils.getPk(bill.containsProperty("reimbursetype") ? bill.get("reimbursetype") : bill.get("tripreason"));
        if (type == null) {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("er_billsettingrule", "mustinputentry.field",
                new QFilter[]{new QFilter("billtype", "=", bill.getDataEntityType().getName()), new QFilter("settingtype", "=", type)});
        if (rule == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        rule.getDynamicObjectCollection("mustinputentry").forEach(row -> fields.add(row.getString("field")));
        return new BillSettingRuleInfo(fields);
    }

    /** 字段的显示名：分录上没有该字段时取单据上的 */
    public static String getDisplayName(DynamicObject entry, String field) {
        IDataEntityProperty property = entry.getDynamicObjectType().getProperty(field);
        // Entry rows fall back to the parent bill's type, so one method can label both head and
        // entry fields.
        if (property == null && entry.getParent() instanceof DynamicObject) {
            property = ((DynamicObject) entry.getParent()).getDynamicObjectType().getProperty(field);
        }
        // A field found on neither type is shown by its raw name.
        return property == null ? field : property.getDisplayName().getLocaleValue();
    }

    private static boolean isEmpty(Object value) {
        // A zero amount is not empty, because its text is "0".
        return value == null || value.toString().isEmpty();
    }
}
