package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
