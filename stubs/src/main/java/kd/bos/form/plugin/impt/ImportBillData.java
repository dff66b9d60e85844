// Stand-in for the host platform's parsed import row: its JSON data, its first row in the file and the mapping of
// the template to the entity, which the host sets.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
