package kd.fi.er.business.expand;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 扩展服务：er_extservice 中按服务编码（number）登记的实现类（service）
 */
public class ErExpandServiceFacade {

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    /** 调用登记的扩展服务的方法；没有登记时返回 "-1" */
    public Object invokeExtService(String serviceNumber, String method, Object[] args, Class<?>[] types) {
        DynamicObject ext = QueryServiceHelper.queryOne("er_extservice", "service",
                new QFilter[]{new QFilter("number", "=", serviceNumber)});
        if (ext == null) {
            return "-1";
        }
        try {
            Class<?> service = Class.forName(ext.getString("service"));
            return service.getMethod(method, types).invoke(service.getDeclaredConstructor().newInstance(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
