package kd.fi.er.business.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用报销通用服务
 */
public class CommonServiceHelper {

    /** 冗余字段：表头的行程起止日期、出发地、目的地、交通工具取自首末行程 */
    public static DynamicObject executeRedundancyField(DynamicObject bill) {
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        if (trips.isEmpty()) {
            return bill;
        }
        DynamicObject first = trips.get(0);
        DynamicObject last = trips.get(trips.size() - 1);
        bill.set("rstartdate", first.get("startdate"));
        bill.set("rfirstenddate", first.get("enddate"));
        bill.set("renddate", last.get("enddate"));
        bill.set("rfrom", first.get("from"));
        bill.set("rfirstto", first.get("to"));
        bill.set("rto", last.get("to"));
        bill.set("rvehicle", first.get("vehicle"));
        return bill;
    }

    public static Long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }

    /** 收款人为申请人，其部门与公司即申请部门与申请人公司 */
    public static void handlePayerDeptAndCompInfo(DynamicObject bill) {
        bill.set("payerdeptid", ErCommonUtils.getPk(bill.get("org")));
        bill.set("payercompid", ErCommonUtils.getPk(bill.get("company")));
    }
}
