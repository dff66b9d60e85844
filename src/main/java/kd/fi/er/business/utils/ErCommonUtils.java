package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用报销通用工具
 */
public class ErCommonUtils {

    /** 公司的费用报销参数：参数记录（er_emparameter，按 org）中该参数的值，无记录时为空 */
    public static Object getEMParameter(Long companyId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_emparameter", key, new QFilter[]{new QFilter("org", "=", companyId)});
        return param == null ? null : param.get(key);
    }

    /** 数据或其内码的内码，空时为空 */
    public static Long getPk(Object obj) {
        Object pk = DynamicObject.refId(obj);
        if (pk == null || "".equals(pk)) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }

    /** 行程分录的状态 */
    public static void updateBillEntryState(DynamicObject bill, String state) {
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            trip.set("tripentrystatus", state);
        }
    }
}
