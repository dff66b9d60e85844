package kd.fi.er.business.utils;

/**
 * 报销控制参数
 */
public class ReimburseControlUtils {

    /** 费用明细是否必须有发票 */
    public static Boolean invoiceIsMust(Long companyId) {
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(companyId, "invoiceismust")));
    }
}
