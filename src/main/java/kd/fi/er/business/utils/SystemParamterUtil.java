package kd.fi.er.business.utils;

import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/**
 * 费用系统参数
 */
public class SystemParamterUtil {

    /** 差旅参数的开关值，未设置时为 0（关闭） */
    public static int getcheckparamDefaute(Long companyId, String key) {
        return isOn(ErCommonUtils.getEMParameter(companyId, key)) ? 1 : 0;
    }

    /** 审核中的出差申请允许撤销 */
    public static boolean getIsAuditRevocationBill(Long companyId) {
        return isOn(ErCommonUtils.getEMParameter(companyId, "isauditrevocationbill"));
    }

    /** 会议费、招待费申请同步商旅预订 */
    public static boolean getMeettingToTrip(Long companyId) {
        return isOn(ErCommonUtils.getEMParameter(companyId, "meettingtotrip"));
    }

    /** 差旅报销行程日期可选范围："1" 不限 */
    public static String getTripReimDateSelectRange(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "tripreimdateselectrange");
        return value == null ? null : value.toString();
    }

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

    private static boolean isOn(Object value) {
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 收款分录是否取账户币种："1" 取账户币种
     */
    public static String isgetaccountcurrency(Long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "isgetaccountcurrency");
        return value == null ? null : value.toString();
    }
}
