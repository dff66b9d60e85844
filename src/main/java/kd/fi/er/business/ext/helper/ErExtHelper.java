/*
 * Runs every implementation configured for an extension point and collects their results in
 * configuration order.
 */
package kd.fi.er.business.ext.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 扩展点调用：er_stdconfig 中以扩展点为 key 配置的实现类（逗号分隔，各实现 Function&lt;Object[], Object&gt;）
 */
public class ErExtHelper {

    @SuppressWarnings("unchecked")
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        List<Object> results = new ArrayList<>();
        String classNames = ErStdConfig.get(extcase.getValue());
        if (classNames == null) {
            // Missing configuration gives an empty list, which callers see the same as having no
            // implementations.
            return results;
        }
        for (String className : classNames.split(",")) {
            try {
                // Names are trimmed, so "A, B" works. Each class needs a no-argument constructor
                // and must implement the function type, or the cast throws.
                results.add(((Function<Object[], Object>) Class.forName(className.trim()).getDeclaredConstructor().newInstance()).apply(params));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return results;
    }
}
