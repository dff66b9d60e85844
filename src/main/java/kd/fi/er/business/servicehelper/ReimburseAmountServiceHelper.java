/*
 * Picks the department for a reimbursement quota from the employee's job entries. Only enabled,
 * non-company organizations under the quota's company are considered, and the company itself is
 * the fallback.
 */
package kd.fi.er.business.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 报销额度的取数 */
public class ReimburseAmountServiceHelper {

    /** 额度的部门：人员在该公司下的非兼职任职部门，其次兼职任职部门，都没有时取公司 */
    public static Long getDept(DynamicObject quota) {
        Long companyId = quota.getLong("company.id");
        List<Long> deptIds = OrgServiceHelper.getAllSubOrgWithoutCompany(Collections.singletonList(companyId), true);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(quota.get("employee.id"), "bos_user");
        Long partJobDept = null;
        // The first full-time match is returned at once; otherwise the first part-time match is
        // remembered. Example: entries D1 (part-time) and then D2 (full-time), both under the
        // company, give D2.
        for (DynamicObject entry : user == null ? Collections.<DynamicObject>emptyList() : user.getDynamicObjectCollection("entryentity")) {
            Long deptId = entry.getLong("dpt.id");
            if (deptIds.contains(deptId) && !entry.getBoolean("ispartjob")) {
                return deptId;
            }
            if (deptIds.contains(deptId) && partJobDept == null) {
                partJobDept = deptId;
            }
        }
        // With no user or no qualifying entry, the company id itself is returned.
        return partJobDept == null ? companyId : partJobDept;
    }
}
