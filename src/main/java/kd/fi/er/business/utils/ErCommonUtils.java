package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 费用报销的公共方法 */
public class ErCommonUtils {

    public static Object getEMParameter(Long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("er_parameter", key, new QFilter[]{new QFilter("org", "=", orgId)});
        return param == null ? null : param.get(key);
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 引用对象或主键值的主键，为空时 null */
    public static Long getPk(Object obj) {
        Object pk = DynamicObject.refId(obj);
        return pk == null ? null : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
