package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报销公共方法
 */
public class ErCommonUtils {

    /** 公司的成本中心启用方式，取自报销参数 costorgusemode；未设置时为 "0"（不启用） */
    public static String getCostOrgUseMode(Long companyId) {
        Object mode = getEMParameter(companyId, "costorgusemode");
        return mode == null ? "0" : mode.toString();
    }

    /** 先报销后开票参数，1 为启用 */
    public static int getEnableInvoiceAfterReimburse(Long companyId) {
        return intParameter(companyId, "enableinvoiceafterreimburse");
    }

    /** 先开票后付款参数，1 为启用 */
    public static int getEnablePayAfterInvoice(Long companyId) {
        return intParameter(companyId, "enablepayafterinvoice");
    }

    /** 公司的借款（冲销）校验方式，报销参数 loanchecktype：1 按原币，2 按本位币 */
    public static Object getLoanCheckType(Long companyId) {
        return getEMParameter(companyId, "loanchecktype");
    }

    /** 公司的报销参数值，取自该公司的 er_parameter 记录；没有记录或没有该参数时为 null */
    public static Object getEMParameter(Long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_parameter", key, new QFilter[]{new QFilter("org", "=", orgId)});
        return param == null ? null : param.get(key);
    }

    private static int intParameter(Long companyId, String key) {
        Object value = getEMParameter(companyId, key);
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    /** 引用对象或主键值的主键，为空时 null */
    public static Long getPk(Object obj) {
        Object pk = DynamicObject.refId(obj);
        return pk == null ? null : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    /** 公司是否对该单据启用借款额度控制：报销参数 loanlimitbills 列出受控单据的实体编码（逗号分隔） */
    public static boolean storageLimits(Long companyId, String entityNumber) {
        Object bills = getEMParameter(companyId, "loanlimitbills");
        return bills != null && java.util.Arrays.asList(bills.toString().split(",")).contains(entityNumber);
    }
}
