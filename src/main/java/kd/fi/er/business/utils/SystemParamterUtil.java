package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 费用管理的系统参数（按公司） */
public class SystemParamterUtil {

    /** 按部门控制额度的单据：1 费用报销单，2 差旅报销单，3 对公报销单 */
    public static List<String> getDeptCltBillList(Long companyId) {
        return billList(companyId, "deptcltbill");
    }

    /** 按人员控制额度的单据：1 费用报销单，2 差旅报销单，3 对公报销单 */
    public static List<String> getEmpCltBillList(Long companyId) {
        return billList(companyId, "empcltbill");
    }

    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return Boolean.TRUE.equals(ErCommonUtils.getEMParameter(companyId, "isreimburselimitcontrol"));
    }

    private static List<String> billList(Long companyId, String param) {
        Object bills = ErCommonUtils.getEMParameter(companyId, param);
        return bills == null ? new ArrayList<>() : Arrays.asList(bills.toString().split(","));
    }
}
