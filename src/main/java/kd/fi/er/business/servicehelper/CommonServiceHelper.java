package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/** 报销公共服务。 */
public class CommonServiceHelper {

    /** 冗余字段：费用承担公司、部门的编码（expcommitcomnum、expcommitdepnum） */
    public static DynamicObject executeRedundancyField(DynamicObject bill) {
        bill.set("expcommitcomnum", orgNumber(bill.get("costcompany")));
        bill.set("expcommitdepnum", orgNumber(bill.get("costdept")));
        return bill;
    }

    private static String orgNumber(Object org) {
        DynamicObject stored = org == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ErCommonUtils.getPk(org), "bos_org");
        return stored == null ? null : stored.getString("number");
    }
}
