package kd.fi.er.business.expand;

import kd.fi.er.business.utils.ErStdConfig;

/** 扩展服务：er_stdconfig 中以服务名为 key 配置的实现类；没有配置时返回 "-1" */
public class ErExpandServiceFacade {

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] paramTypes) {
        String className = ErStdConfig.get(serviceName);
        if (className == null) {
            return "-1";
        }
        try {
            Class<?> type = Class.forName(className);
            return type.getMethod(methodName, paramTypes).invoke(type.getDeclaredConstructor().newInstance(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
