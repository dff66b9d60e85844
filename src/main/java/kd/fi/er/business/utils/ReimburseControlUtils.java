package kd.fi.er.business.utils;

/**
 * 报销控制参数
 */
public class ReimburseControlUtils {

    /** 费用明细须有发票 */
    public static Boolean invoiceIsMust(Long companyId) {
        return SystemParamterUtil.getBoolParamResult(companyId, "invoiceismust");
    }
}
