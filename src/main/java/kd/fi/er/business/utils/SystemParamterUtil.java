package kd.fi.er.business.utils;

/**
 * 报销系统参数
 */
public class SystemParamterUtil {

    /** 发票与费用币种校验方式：0 不校验，1 提示，2 禁止；未设置时为 0 */
    public static String checkInvoiceCurrencyType(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "checkinvoicecurrency");
        return value == null ? "0" : value.toString();
    }

    /** 关联合同方式：1 关联合同的单据须有合同台账分录 */
    public static String getRelationContract(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "relationcontract");
        return value == null ? null : value.toString();
    }

    /** 申请类单据是否需要影像 */
    public static boolean isApplyBillNeedImage(Long companyId) {
        return boolParameter(companyId, "applybillneedimage");
    }

    /** 是否允许报销金额超过发票金额 */
    public static boolean isAmountOverInvoice(Long companyId) {
        return boolParameter(companyId, "amountoverinvoice");
    }

    /** 是否映射至发票云影像 */
    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return boolParameter(companyId, "mapinvoicecloudimage");
    }

    /** 是否无纸化报账 */
    public static boolean isPaperlessReport(Long companyId) {
        return boolParameter(companyId, "paperlessreport");
    }

    /** 报销金额是否必须大于 0 */
    public static boolean isReimburseAmountLargerZero(Long companyId) {
        return boolParameter(companyId, "reimburseamountlargerzero");
    }

    private static boolean boolParameter(Long companyId, String key) {
        Object value = ErCommonUtils.getEMParameter(companyId, key);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** 还款单必须关联收款单（严格模式） */
    public static boolean getRepayRelateReceive(Long companyId) {
        return boolParameter(companyId, "repayrelatereceive");
    }

    /** 还款日期计算基准：1 按付款日期，其余按申请日期 */
    public static int getRepaymentDateBase(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "repaymentdatebase");
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    /** 对公报销单是否与应付集成 */
    public static boolean isPublicreimToPayable(Long companyId) {
        return boolParameter(companyId, "publicreimtopayable");
    }
}
