package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 单据的公共取数 */
public class CoreBaseBillServiceHelper {

    /** 公司的核算组织：公司自身或（searchParent 时）其最近的上级中在核算视图（10）里的组织，没有时为 0 */
    public static Long getAccountOrgId(Long companyId, Boolean searchParent) {
        Long orgId = companyId;
        while (orgId != null) {
            if (QueryServiceHelper.exists("bos_org_structure",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.number", "=", "10")})) {
                return orgId;
            }
            if (!searchParent) {
                break;
            }
            DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent.id parentid",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.number", "=", "01")});
            orgId = node == null || node.get("parentid") == null ? null : node.getLong("parentid");
        }
        return 0L;
    }
}
