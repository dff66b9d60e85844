/*
 * Restricts which cost-bearing company numbers a cost department may choose, based on the
 * department's accounting organization.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 组织相关
 */
public class ErOrgUtils {

    /**
     * 费用承担部门可选的费用承担公司编码：部门所属的核算组织；部门没有核算组织时不限
     */
    public static List<Object> getCostCompanySelectable(Long costDeptId, Long companyId) {
        List<Object> numbers = new ArrayList<>();
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptId);
        if (accountOrgId != null) {
            // At most one number is returned, read from the bos_org record loaded through the
            // cache.
            DynamicObject accountOrg = BusinessDataServiceHelper.loadSingleFromCache(accountOrgId, "bos_org");
            numbers.add(accountOrg.getString("number"));
        }
        return numbers;
    }
}
