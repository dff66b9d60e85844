package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 费用报销的公共方法 */
public class ErCommonUtils {

    /** 公司的费用管理参数：参数记录 er_emparameter（按 org）上该参数的值，没有时为 null */
    public static Object getEMParameter(Long companyId, String param) {
        DynamicObject parameter = QueryServiceHelper.queryOne("er_emparameter", param, new QFilter[]{new QFilter("org", "=", companyId)});
        return parameter == null ? null : parameter.get(param);
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 数据对象或 id 的主键，空时为 null */
    public static Long getPk(Object value) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
