package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用系统参数：按组织保存的参数值（er_sysparam 的 org、key、value）
 */
public class SystemParamterUtil {

    private static String getParamValue(Long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        return param == null ? null : param.getString("value");
    }

    /**
     * 是否与星空集成
     */
    public static boolean isIscXk(Long orgId) {
        return Boolean.parseBoolean(getParamValue(orgId, "iscxk"));
    }
}
