// Stand-in for the host platform's import context: the entity imported into and the options chosen (importtype ...).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
