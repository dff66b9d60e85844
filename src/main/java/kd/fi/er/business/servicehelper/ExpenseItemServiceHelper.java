package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;

/**
 * 费用项目的适用范围：relbills 列出可用的单据，reldepts 列出可用的部门，为空时不限
 */
public class ExpenseItemServiceHelper {

    public static QFilter getRelBillFilter(String entity) {
        return new QFilter("relbills", "like", "%" + entity + "%").or(new QFilter("relbills", "is null", null));
    }

    public static QFilter getRelDeptFilter(Long deptId) {
        return new QFilter("reldepts", "like", "%" + deptId + "%").or(new QFilter("reldepts", "is null", null));
    }
}
