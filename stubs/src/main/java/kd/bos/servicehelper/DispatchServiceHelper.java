// Stand-in for the host platform's service dispatch: calls the named service of another application
// (here the integration service stand-in, outside.isc.Service) by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String serviceApp, String serviceName, String methodName, Object... args) {
        try {
            // Here serviceApp is ignored and serviceName only names the error; the host looks the
            // service up by them.
            Class<?> service = Class.forName("outside." + appId + ".Service");
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
