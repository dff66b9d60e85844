package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款人服务
 */
public class PayeeServiceHelper {

    /** 清空单据上的限额标记 */
    public static void clearLimitInfo(DynamicObject bill) {
        if (bill.containsProperty("limitinfo")) {
            bill.set("limitinfo", "");
        }
    }

    /** 单据公司是否启用了收款额度存储（参数 storagelimits） */
    public static boolean storageLimits(DynamicObject bill) {
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")), "storagelimits");
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
