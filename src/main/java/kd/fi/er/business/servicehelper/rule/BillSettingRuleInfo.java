/*
 * Holds the field names a bill setting rule requires to be filled in; the list reference is set
 * once in the constructor.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.List;

/** 报销类型或差旅事由的规则设置：必须填写的字段 */
public class BillSettingRuleInfo {

    private final List<String> mustInputFields;

    public BillSettingRuleInfo(List<String> mustInputFields) {
        this.mustInputFields = mustInputFields;
    }

    public List<String> getMustInputFields() {
        return mustInputFields;
    }
}
