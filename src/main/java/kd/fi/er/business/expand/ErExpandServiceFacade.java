/*
 * Resolves a service code to a configured implementation class name and calls a public method on a
 * new instance of that class by reflection.
 */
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

    public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] paramTypes) {
        String className = ErStdConfig.get(serviceName);
        if (className == null) {
            // A code with no configured class yields the string "-1" without calling anything, so
            // callers must check for it.
            return "-1";
        }
        try {
            Class<?> type = Class.forName(className);
            // Each call builds a new instance through the no-argument constructor. Reflection
            // failures are rethrown as unchecked exceptions.
            return type.getMethod(methodName, paramTypes).invoke(type.getDeclaredConstructor().newInstance(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
