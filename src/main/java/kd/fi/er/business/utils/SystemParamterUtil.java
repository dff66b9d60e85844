/*
 * Reads expense-management parameters per organization or company through
 * ErCommonUtils.getEMParameter and turns the raw value into a boolean, number, string, list or
 * enum, each reader with its own default. The boolean readers differ: getBoolParamResult and
 * boolParameter accept "true" in any case or "1", while getBoolParamResults accepts only a stored
 * Boolean TRUE. Numeric readers parse with Integer.parseInt, so a value that is set but not
 * numeric throws. Missing values give 0, false, null, an empty list or NO_CONTROL, depending on
 * the reader.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/**
 * 费用系统参数
 */
public class SystemParamterUtil {

    /** 发票币种与费用币种校验方式：0 不校验（默认），1 提示，2 不允许提交 */
    public static String checkInvoiceCurrencyType(Long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "invoicecurrencychecktype");
        // Unset gives "0"; any stored value is returned as its string form without checking that
        // it is 0, 1 or 2.
        return value == null ? "0" : value.toString();
    }

    /** 开关参数："true" 或 "1" 为开 */
    public static boolean getBoolParamResult(Long orgId, String key) {
        // String.valueOf turns a null parameter into "null", which matches neither test, so an
        // unset value reads as false without a null check.
        String value = String.valueOf(ErCommonUtils.getEMParameter(orgId, key));
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** 差旅参数的开关值：开为 1，未设置或关为 0 */
    public static int getcheckparamDefaute(Long companyId, String key) {
        return getBoolParamResult(companyId, key) ? 1 : 0;
    }

    /** 审核中的出差申请允许撤销 */
    public static boolean getIsAuditRevocationBill(Long companyId) {
        return getBoolParamResult(companyId, "isauditrevocationbill");
    }

    /** 借款相关的数值参数，未设置时为 0 */
    public static int getloancheckparam(Long orgId, String key) {
        Object value = ErCommonUtils.getEMParameter(orgId, key);
        // Unset gives 0; a value like "3" gives 3, while "3.5" or "" throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** 会议费、招待费申请同步商旅预订 */
    public static boolean getMeettingToTrip(Long companyId) {
        return getBoolParamResult(companyId, "meettingtotrip");
    }

    /** 差旅报销行程日期可选范围："1" 不限 */
    public static String getTripReimDateSelectRange(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "tripreimdateselectrange");
        return value == null ? null : value.toString();
    }

    /** 差旅标准控制方式，未设置时不控制 */
    public static ControlMethodEnum getTripStandardControlLevel(Long orgId) {
        // A null value becomes "null", and ControlMethodEnum.of maps it, like any unknown value,
        // to NO_CONTROL.
        return ControlMethodEnum.of(String.valueOf(ErCommonUtils.getEMParameter(orgId, "tripstandardcontrol")));
    }

    /**
     * 项目预算单位的显示方式
     */
    public static UnitShowTypeEnum getUnitShowTypes(long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "unitshowtype");
        // Unset gives null; a set value must equal a UnitShowTypeEnum constant name exactly, or
        // valueOf throws IllegalArgumentException.
        return value == null ? null : UnitShowTypeEnum.valueOf(value.toString());
    }

    /** 交通工具标准控制方式，未设置时不控制 */
    public static ControlMethodEnum getVehicleStdControlLevel(Long orgId) {
        return ControlMethodEnum.of(String.valueOf(ErCommonUtils.getEMParameter(orgId, "vehiclestdcontrol")));
    }

    /** 超额发票不校验发票金额 */
    public static Boolean isAmountOverInvoice(Long orgId) {
        return getBoolParamResult(orgId, "amountoverinvoice");
    }

    public static Boolean isEnableTripStandard(Long orgId) {
        return getBoolParamResult(orgId, "enabletripstandard");
    }

    /**
     * 是否与星空集成
     */
    public static boolean isIscXk(Long orgId) {
        // Boolean.parseBoolean accepts only "true" in any case, so unlike getBoolParamResult a
        // stored "1" reads as false.
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(orgId, "isiscxk")));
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

    /**
     * 收款分录是否取账户币种："1" 取账户币种
     */
    public static String isgetaccountcurrency(Long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, "isgetaccountcurrency");
        return value == null ? null : value.toString();
    }

    /** 按部门控制额度的单据：1 费用报销单，2 差旅报销单，3 对公报销单 */
    public static List<String> getDeptCltBillList(Long companyId) {
        return billList(companyId, "deptcltbill");
    }

    /** 按人员控制额度的单据：1 费用报销单，2 差旅报销单，3 对公报销单 */
    public static List<String> getEmpCltBillList(Long companyId) {
        return billList(companyId, "empcltbill");
    }

    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        // Only a stored Boolean TRUE enables the control.
        return Boolean.TRUE.equals(ErCommonUtils.getEMParameter(companyId, "isreimburselimitcontrol"));
    }

    private static List<String> billList(Long companyId, String param) {
        Object bills = ErCommonUtils.getEMParameter(companyId, param);
        // Unset gives a new empty ArrayList; otherwise split keeps inner empty entries and drops
        // trailing ones, e.g. "1,,3," gives ["1", "", "3"], and Arrays.asList returns a fixed-size
        // list that rejects add and remove.
        return bills == null ? new ArrayList<>() : Arrays.asList(bills.toString().split(","));
    }

    private static Object getParam(Long orgId, String name) {
        return ErCommonUtils.getEMParameter(orgId, name);
    }

    /** 各组织的布尔参数，未设置为 false */
    public static Map<Long, Boolean> getBoolParamResults(List<Long> orgIds, String name) {
        // Duplicate ids in orgIds collapse to one key; each listed id gets an entry, so a lookup
        // by any of them never returns null.
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.TRUE.equals(getParam(orgId, name)));
        }
        return result;
    }

    /** 部门额度币别："1" 原币，其余本位币 */
    public static String getDeptCtlCurrency(Long companyId) {
        // The raw value is cast, so unset returns null and a value that is not a String throws
        // ClassCastException.
        return (String) getParam(companyId, "deptctlcurrency");
    }

    /** 个人额度币别："1" 原币，其余本位币 */
    public static String getPersonCtlCurrency(Long companyId) {
        return (String) getParam(companyId, "personctlcurrency");
    }

    /** 申请类单据是否需要影像 */
    public static boolean isApplyBillNeedImage(Long companyId) {
        return boolParameter(companyId, "applybillneedimage");
    }

    /** 是否无纸化报账 */
    public static boolean isPaperlessReport(Long companyId) {
        return boolParameter(companyId, "paperlessreport");
    }

    private static boolean boolParameter(Long companyId, String key) {
        Object value = ErCommonUtils.getEMParameter(companyId, key);
        // Same result as getBoolParamResult: null is false, otherwise "true" in any case or "1" is
        // true.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** 还款单必须关联收款单（严格模式） */
    public static boolean getRepayRelateReceive(Long companyId) {
        return boolParameter(companyId, "repayrelatereceive");
    }

    /** 还款日期计算基准：1 按付款日期，其余按申请日期 */
    public static int getRepaymentDateBase(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "repaymentdatebase");
        // Unset or empty gives 0, the apply-date base; "1" gives 1, and other non-numeric text
        // throws.
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    /** 关联合同方式：1 关联合同的单据须有合同台账分录 */
    public static String getRelationContract(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "relationcontract");
        return value == null ? null : value.toString();
    }

    /** 对公报销单是否与应付集成 */
    public static boolean isPublicreimToPayable(Long companyId) {
        return boolParameter(companyId, "publicreimtopayable");
    }
}
