// Stand-in for the host platform's row of a data set.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object v = DynamicObject.refId(values.get(field));
        return v == null ? null : values.getLong(field);
    }
}
