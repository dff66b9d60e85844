// Stand-in for the host platform's extension proxy: calls the extensions registered in the store ("bos_extplugin": extpoint, classname, enable).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (DynamicObject reg : Store.find("bos_extplugin", new QFilter("extpoint", "=", extPoint), new QFilter("enable", "=", true))) {
            try {
                proxy.plugins.add(type.cast(Class.forName(reg.getString("classname")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + reg.getString("classname"), e);
            }
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Calls every extension in place of the product's code; the answers in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> answers = new ArrayList<>();
        for (T plugin : plugins) {
            answers.add(call.apply(plugin));
        }
        return answers;
    }
}
