package kd.fi.er.business.utils;

/**
 * 报销控制参数
 */
public class ReimburseControlUtils {

    /** 个人报销额度控制所按的公司字段，标准配置 reimctl.companyField，未配置时为申请人公司 company */
    public static String getPersonReimCtlCompanyField() {
        String field = ErStdConfig.get("reimctl.companyField");
        return field == null || field.isEmpty() ? "company" : field;
    }

    /** 公司是否要求报销必须有发票 */
    public static Boolean invoiceIsMust(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "invoiceismust");
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** 公司是否开启超申请控制 */
    public static boolean isOverApplyControl(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "overapplycontrol");
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
