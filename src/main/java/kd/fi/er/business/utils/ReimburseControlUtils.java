/*
 * Reads expense-reimbursement control parameters for a company, mostly through
 * ErCommonUtils.getEMParameter or SystemParamterUtil, and names the bill fields the quota logic
 * takes the company from.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.Month;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Collections;

/**
 * 报销控制参数
 */
public class ReimburseControlUtils {

    /** 费用明细须有发票 */
    public static Boolean invoiceIsMust(Long companyId) {
        return SystemParamterUtil.getBoolParamResult(companyId, "invoiceismust");
    }

    public static LocalDate currentLocalDate() {
        return LocalDate.now();
    }

    /** 允许报销上年额度的截止月份，未设时为十二月 */
    public static Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        Object month = ErCommonUtils.getEMParameter(companyId, "previousyeardeadline");
        // An unset parameter gives DECEMBER; otherwise the value must parse to 1 to 12, e.g. "3"
        // gives MARCH, and anything else throws.
        return month == null ? Month.DECEMBER : Month.of(Integer.parseInt(month.toString()));
    }

    /** 额度参数取自的公司：单据的申请人公司 */
    public static DynamicObject getParameterSettingCompany(DynamicObject bill) {
        return bill.getDynamicObject("company");
    }

    /** 单据上的额度控制公司（报账公司）字段 */
    public static String getPersonReimCtlCompanyField() {
        return "reimcompany";
    }

    public static boolean isAllowPreviousYear(Long companyId) {
        // Only a stored Boolean TRUE counts; a string such as "true" yields false.
        return Boolean.TRUE.equals(ErCommonUtils.getEMParameter(companyId, "allowpreviousyear"));
    }

    /** 是否启用用户与公司之间的关联控制（个人额度只能给在该公司任职的人员） */
    public static boolean isUserRelateWithCompany(Long companyId) {
        // getBoolParamResults puts an entry for the given id, so the unboxing finds a value; it is
        // true only for a stored Boolean TRUE.
        return SystemParamterUtil.getBoolParamResults(Collections.singletonList(companyId), "isuserrelatewithcompany").get(companyId);
    }

    /** 公司是否开启超申请控制 */
    public static boolean isOverApplyControl(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "overapplycontrol");
        // Null yields false; "true" in any case or "1" yields true.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
