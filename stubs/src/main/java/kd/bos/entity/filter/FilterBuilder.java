// Stand-in for the host platform's filter builder: turns a saved filter condition into a QFilter. The condition is
// JSON: {"filterRow": [{"fieldName": ..., "compareType": "=", "value": [{"value": ...}], "logic": "0"}]}; each row is
// joined under the row before by its logic ("0" and, "1" or); more than one value compares with "in".
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final JSONObject condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, String condition) {
        this.condition = JSON.parseObject(condition);
    }

    public void buildFilter() {
        qFilter = null;
        QFilter last = null;
        for (Object item : condition.getJSONArray("filterRow")) {
            JSONObject row = (JSONObject) item;
            JSONArray values = row.getJSONArray("value");
            List<Object> list = values.stream().map(v -> ((JSONObject) v).get("value")).collect(Collectors.toList());
            QFilter filter = list.size() == 1 ? new QFilter(row.getString("fieldName"), row.getString("compareType"), list.get(0))
                    : new QFilter(row.getString("fieldName"), "in", list);
            if (last == null) {
                qFilter = filter;
            } else if ("1".equals(row.getString("logic"))) {
                last.or(filter);
            } else {
                last.and(filter);
            }
            last = filter;
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
