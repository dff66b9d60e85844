package kd.fi.er.business.utils;

/**
 * 报销系统参数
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

    private static boolean isOn(Object value) {
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
