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

    /** 依次调用扩展点下登记的插件，返回各插件的结果；没有登记时为空 */
    @SuppressWarnings("unchecked")
    public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum extcase, Object[] params) {
        List<Object> results = new ArrayList<>();
        for (DynamicObject ext : QueryServiceHelper.query("er_extplugin", "plugin",
                new QFilter[]{new QFilter("extcase", "=", extcase.name())})) {
            try {
                Object plugin = Class.forName(ext.getString("plugin")).getDeclaredConstructor().newInstance();
                results.add(((Function<Object[], Object>) plugin).apply(params));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return results;
    }
}
