package kd.fi.er.business.ext.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 扩展点调用：er_extplugin 中登记在扩展点（extcase）下的插件类（plugin，实现 Function&lt;Object[], Object&gt;）
 */
public class ErExtHelper {

    @SuppressWarnings("unchecked")
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        List<Object> results = new ArrayList<>();
        String classNames = ErStdConfig.get(extcase.getValue());
        if (classNames == null) {
            return results;
        }
        for (String className : classNames.split(",")) {
            try {
                results.add(((Function<Object[], Object>) Class.forName(className.trim()).getDeclaredConstructor().newInstance()).apply(params));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return results;
    }
}
