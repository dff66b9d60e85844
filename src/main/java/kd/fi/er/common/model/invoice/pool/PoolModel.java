/*
 * Base for the pool field groups. Subclass setters write through set() into one insertion-ordered
 * map, which getValues() hands out directly.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账单池记录的一组字段值
 */
public abstract class PoolModel {

    private final Map<String, Object> values = new LinkedHashMap<>();

    protected void set(String field, Object value) {
        values.put(field, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
