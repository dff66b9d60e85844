/*
 * Validator for company account settings that rejects, within one bill, a sub-account listed under
 * more than one main account.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *@Description: 检查公司账户设置
 */
public class CorpAccountSettingValidator extends AbstractValidator {
    /**
     * 不同主账户下的子账户不可重复
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> allSubAccount=new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection subAccountEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            int size = 0;
            List<DynamicObject> subAccountList = subAccountEntry;
            // Rows are grouped by main account into sets of sub-account names, so a name repeated
            // under the same main account counts once.
            Map<String, Set<String>> accountRelOrgMap = subAccountList.stream().collect(Collectors.groupingBy(d -> d.getString("mainaccountname"), Collectors.mapping(d -> d.getString("subaccountname"), Collectors.toSet())));
            for (Set<String> set : accountRelOrgMap.values()) {
                allSubAccount.addAll(set);
                size += set.size();
            }
            // If the union of the sets is smaller than the sum of their sizes, some name sits
            // under two main accounts. For example, main A {x, y} and main B {y} give a sum of 3
            // and a union of 2, which is an error.
            if (!allSubAccount.isEmpty() && allSubAccount.size() < size) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("主账户不同，子账户也必须不同。",
                        "CorpAccountSettingValidator_0", "fi-er-opplugin", new Object[0]));
            }
            // Cleared for each bill so names from one bill are not compared with another's.
            allSubAccount.clear();
        }
    }
}
