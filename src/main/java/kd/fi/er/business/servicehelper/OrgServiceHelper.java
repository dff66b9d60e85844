/*
 * Answers organization questions from the org master (bos_org) and the structure table
 * (bos_org_structure). Both walks follow the view fixed by ADMIN_VIEW. One walks down from the
 * given parents, collecting descendants that are not companies. The other walks up parent links
 * until it reaches a company. Each node costs its own query or load.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织服务
 */
public class OrgServiceHelper {

    /**
     * 该编码的组织是否核算组织
     */
    public static boolean isAccountingOrg(String orgNumber) {
        return QueryServiceHelper.exists("bos_org",
                new QFilter[]{new QFilter("number", "=", orgNumber), new QFilter("isaccounting", "=", true)});
    }

    /**
     * The view number that both tree walks filter on.
     */
    private static final String ADMIN_VIEW = "01";

    /** 组织下的所有下级组织，不含公司及公司之下的组织 */
    public static List<Long> getAllSubOrgWithoutCompany(List<Long> orgIds, boolean onlyEnable) {
        List<Long> result = new ArrayList<>();
        // The deque is used as a stack, so the walk is depth-first. Each kept org is pushed so
        // that its own children are visited later.
        Deque<Long> parents = new ArrayDeque<>(orgIds);
        while (!parents.isEmpty()) {
            QFilter[] filters = {new QFilter("parent", "=", parents.pop()), new QFilter("view.number", "=", ADMIN_VIEW)};
            for (DynamicObject node : QueryServiceHelper.query("bos_org_structure", "org.id orgid", filters)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle(node.get("orgid"), "bos_org");
                // A missing or company org is skipped and never pushed, so the whole branch below
                // it is left out. With onlyEnable, a disabled org and its branch are dropped the
                // same way.
                if (org == null || org.getBoolean("iscompany") || onlyEnable && !org.getBoolean("enable")) {
                    continue;
                }
                result.add(org.getLong("id"));
                parents.push(org.getLong("id"));
            }
        }
        return result;
    }

    /** 组织在某个视图中的组织结构 */
    public static DynamicObject getBosOrgStructureDO(Long orgId, Long viewId) {
        return BusinessDataServiceHelper.loadSingle("bos_org_structure", "id,org,view,isfreeze",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view", "=", viewId)});
    }

    /** 部门所属的公司：自身或行政组织上最近的上级公司 */
    public static DynamicObject getCompanyBy(Long orgId) {
        while (orgId != null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org == null || org.getBoolean("iscompany")) {
                return org;
            }
            DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent.id parentid",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.number", "=", ADMIN_VIEW)});
            // A missing structure row or an empty parent ends the loop. The method then returns
            // null because no company was met.
            orgId = node == null || node.get("parentid") == null ? null : node.getLong("parentid");
        }
        return null;
    }
}
