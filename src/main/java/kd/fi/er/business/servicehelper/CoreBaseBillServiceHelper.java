/*
 * Resolves organisation facts for bills: a department's accounting org and company, a company's
 * accounting org in the org structure, and a loan's repayment date moved to follow the pay date.
 * The accounting-org lookups walk up parent links until a match, issuing one lookup per level.
 */
package kd.fi.er.business.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 单据公共服务：部门所属的核算组织与公司
 */
public class CoreBaseBillServiceHelper {

    /**
     * 部门的核算组织：部门自身或最近的上级核算组织（isaccounting）
     */
    public static Long getAccountOrgId(Long deptId) {
        // Walks up parent links from the department until an org flagged isaccounting; null when
        // the chain ends without one.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
        while (org != null && !org.getBoolean("isaccounting")) {
            Object parent = org.get("parent.id");
            org = parent == null ? null : BusinessDataServiceHelper.loadSingleFromCache(parent, "bos_org");
        }
        return org == null ? null : (Long) org.getPkValue();
    }

    public static Long getAccountOrgId(boolean fromCache, Long deptId) {
        return getAccountOrgId(deptId);
    }

    /**
     * 部门所属公司
     */
    public static Long initCompanyByDept(Long deptId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        // Null when the org service finds no company.
        return company == null ? null : (Long) company.get("id");
    }

    /** 公司的核算组织：公司自身或（searchParent 时）其最近的上级中在核算视图（10）里的组织，没有时为 0 */
    public static Long getAccountOrgId(Long companyId, Boolean searchParent) {
        Long orgId = companyId;
        while (orgId != null) {
            // Membership in view 10 decides whether this org is the accounting org.
            if (QueryServiceHelper.exists("bos_org_structure",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.number", "=", "10")})) {
                return orgId;
            }
            // Without searchParent only the company itself is checked.
            if (!searchParent) {
                break;
            }
            // Parents are followed in view 01; a node without a parent ends the walk, and the
            // method then returns 0, not null.
            DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent.id parentid",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.number", "=", "01")});
            orgId = node == null || node.get("parentid") == null ? null : node.getLong("parentid");
        }
        return 0L;
    }

    /** 按付款日期算还款日期：借款期限（申请日期到原还款日期的天数）自付款日期（未付则今天）起算 */
    public static Date computeRepaymentDate(DynamicObject bill) {
        Date bizdate = bill.getDate("bizdate");
        Date repaymentdate = bill.getDate("repaymentdate");
        Date payDate = bill.getDate("head_paydate") != null ? bill.getDate("head_paydate") : new Date();
        // If either date is missing, the stored repayment date is returned unchanged.
        if (bizdate == null || repaymentdate == null) {
            return repaymentdate;
        }
        // Only whole days count: dates 30 days apart give a repayment date 30 days after the pay
        // date, and a gap of 30.5 days still counts as 30.
        return new Date(payDate.getTime() + TimeUnit.DAYS.toMillis(TimeUnit.MILLISECONDS.toDays(repaymentdate.getTime() - bizdate.getTime())));
    }
}
