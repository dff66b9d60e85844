// Stand-in for the host platform's import context: the options the user chose (e.g. "importtype": new, override, overridenew).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    private final Map<String, Object> option = new HashMap<>();

    public Map<String, Object> getOption() {
        return option;
    }
}
