package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** 费用报销应用（er）按组织设置的系统参数 */
public class SystemParamterUtil {

    private static Object getParam(Long orgId, String name) {
        AppParam param = new AppParam();
        param.setAppId("er");
        param.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, name);
    }

    /** 各组织的布尔参数，未设置为 false */
    public static Map<Long, Boolean> getBoolParamResults(List<Long> orgIds, String name) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.TRUE.equals(getParam(orgId, name)));
        }
        return result;
    }

    /** 部门额度币别："1" 原币，其余本位币 */
    public static String getDeptCtlCurrency(Long companyId) {
        return (String) getParam(companyId, "deptctlcurrency");
    }

    /** 个人额度币别："1" 原币，其余本位币 */
    public static String getPersonCtlCurrency(Long companyId) {
        return (String) getParam(companyId, "personctlcurrency");
    }

    /** 公司是否启用报销额度控制 */
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return Boolean.TRUE.equals(getParam(companyId, "isreimburselimitcontrol"));
    }
}
