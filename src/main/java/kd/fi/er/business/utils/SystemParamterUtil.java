package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

/**
 * 费用系统参数：按组织保存的参数值（er_sysparam 的 org、key、value）
 */
public class SystemParamterUtil {

    /** 发票币种与费用币种校验方式：0 不校验，1 提示，2 不允许提交 */
    public static String checkInvoiceCurrencyType(Long orgId) {
        String value = getParamValue(orgId, "invoicecurrencychecktype");
        return value == null ? "0" : value;
    }

    public static boolean getBoolParamResult(Long orgId, String key) {
        String value = getParamValue(orgId, key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** 借款相关的数值参数，未设置时为 0 */
    public static int getloancheckparam(Long orgId, String key) {
        String value = getParamValue(orgId, key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    static String getParamValue(Long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        return param == null ? null : param.getString("value");
    }

    /** 差旅标准控制方式，未设置时不控制 */
    public static ControlMethodEnum getTripStandardControlLevel(Long orgId) {
        return ControlMethodEnum.of(getParamValue(orgId, "tripstandardcontrol"));
    }

    /** 交通工具标准控制方式，未设置时不控制 */
    public static ControlMethodEnum getVehicleStdControlLevel(Long orgId) {
        return ControlMethodEnum.of(getParamValue(orgId, "vehiclestdcontrol"));
    }

    /** 超额发票不校验发票金额 */
    public static Boolean isAmountOverInvoice(Long orgId) {
        return getBoolParamResult(orgId, "amountoverinvoice");
    }

    public static Boolean isEnableTripStandard(Long orgId) {
        return getBoolParamResult(orgId, "enabletripstandard");
    }

    /** 是否集成发票云影像 */
    public static boolean isMapInvoiceCloudImage(Long orgId) {
        return getBoolParamResult(orgId, "mapinvoicecloudimage");
    }

    /** 行程期间控制 */
    public static boolean isOpenTripDateControl(Long orgId) {
        return getBoolParamResult(orgId, "tripdatecontrol");
    }

    /** 报销金额须大于 0 */
    public static boolean isReimburseAmountLargerZero(Long orgId) {
        return getBoolParamResult(orgId, "reimburseamountlargerzero");
    }
}
