package kd.fi.er.business.utils;

import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/**
 * 费用系统参数
 */
public class SystemParamterUtil {

    /**
     * 项目预算单位的显示方式
     */
    public static UnitShowTypeEnum getUnitShowTypes(long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "unitshowtype");
        return value == null ? null : UnitShowTypeEnum.valueOf(value.toString());
    }

    /**
     * 是否与星空集成
     */
    public static boolean isIscXk(Long orgId) {
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(orgId, "isiscxk")));
    }

    /**
     * 收款分录是否取账户币种："1" 取账户币种
     */
    public static String isgetaccountcurrency(Long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "isgetaccountcurrency");
        return value == null ? null : value.toString();
    }
}
