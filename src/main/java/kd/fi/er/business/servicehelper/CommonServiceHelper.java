package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/** 报销公共服务。 */
public class CommonServiceHelper {

    public static String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

    /** 单据付款人部门和公司：取费用承担部门、公司，未填时取申请部门、公司 */
    public static void handlePayerDeptAndCompInfo(DynamicObject bill) {
        Object dept = bill.get("costdept") != null ? bill.get("costdept") : bill.get("org");
        Object company = bill.get("costcompany") != null ? bill.get("costcompany") : bill.get("company");
        bill.set("payerdeptid", ErCommonUtils.getPk(dept));
        bill.set("payercompid", ErCommonUtils.getPk(company));
    }
}
