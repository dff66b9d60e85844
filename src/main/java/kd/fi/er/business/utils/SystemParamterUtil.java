package kd.fi.er.business.utils;

import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/**
 * 费用系统参数
 */
public class SystemParamterUtil {

    /**
     * 发票与费用币种的校验方式：0 不校验，1 提示，2 不允许提交
     */
    public static String checkInvoiceCurrencyType(Long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "checkinvoicecurrencytype");
        return value == null ? "0" : value.toString();
    }

    /**
     * 项目预算单位的显示方式
     */
    public static UnitShowTypeEnum getUnitShowTypes(long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "unitshowtype");
        return value == null ? null : UnitShowTypeEnum.valueOf(value.toString());
    }

    /**
     * 费用金额是否允许超过发票金额
     */
    public static Boolean isAmountOverInvoice(Long orgId) {
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(orgId, "isamountoverinvoice")));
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

    /**
     * 是否集成发票云影像
     */
    public static boolean isMapInvoiceCloudImage(Long orgId) {
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(orgId, "ismapinvoicecloudimage")));
    }
}
