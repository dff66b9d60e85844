package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 报销公共服务
 */
public class CommonServiceHelper {

    /** 用户主职部门所属公司：bos_user 任职分录中非兼职行的部门，部门记录有 company 时取之，否则即部门本身 */
    public static Long getCompanyIdByUserId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        Long deptId = user.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob"))
                .map(row -> ErCommonUtils.getPk(row.get("dpt"))).findFirst().orElse(null);
        DynamicObject dept = deptId == null ? null : BusinessDataServiceHelper.loadSingle(deptId, "bos_org");
        return dept != null && dept.get("company") != null ? ErCommonUtils.getPk(dept.get("company")) : deptId;
    }

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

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
