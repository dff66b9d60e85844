package kd.fi.er.business.utils;

import java.util.Collections;

/** 报销额度控制的参数 */
public class ReimburseControlUtils {

    /** 是否启用用户与公司之间的关联控制（个人额度只能给在该公司任职的人员） */
    public static boolean isUserRelateWithCompany(Long companyId) {
        return SystemParamterUtil.getBoolParamResults(Collections.singletonList(companyId), "isuserrelatewithcompany").get(companyId);
    }
}
