// Stand-in for the host platform's data object: values by property name, held in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean reference;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Whether the record is in the store under its id. */
    public DataEntityState getDataEntityState() {
        return new DataEntityState(getPkValue() != null && kd.bos.orm.Store.load(type.getName(), getPkValue()) != null);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    /**
     * A dotted path reads through referenced objects; a reference (an object held by another's property) reads the
     * fields that it doesn't hold from the stored record it points to.
     */
    public Object get(String name) {
        String key = key(name);
        if (reference && !values.containsKey(key) && !values.containsKey(key(name.split("\\.")[0]))) {
            DynamicObject stored = kd.bos.orm.Store.referenced(this);
            return stored == null ? null : stored.get(name);
        }
        if (!key.equals(name)) {
            return name.endsWith("_id") && !key.equalsIgnoreCase(name) ? refId(values.get(key)) : values.get(key);
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return "id".equals(rest) ? ref : null;
    }

    /** "x_id" sets reference x to the record with that id (none for an empty id). */
    public void set(String name, Object value) {
        String key = key(name);
        if (name.endsWith("_id") && !key.equalsIgnoreCase(name) && !(value instanceof DynamicObject)) {
            Object id = kd.bos.orm.Store.key(value);
            value = id == null || "".equals(id) || Long.valueOf(0L).equals(id) ? null : reference(key, id);
        }
        if (value instanceof DynamicObject) {
            ((DynamicObject) value).reference = true;
        }
        // Any name is accepted and added to the type here; the host throws for a property that its
        // type doesn't declare.
        type.addProperty(key, value);
        values.put(key, value);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = refId(get(name));
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** A reference held as its id (a number) gives a reference to the record with that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof Number ? reference(name, v) : v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    private DynamicObject reference(String name, Object id) {
        DynamicObject ref = new DynamicObject(type.childType(name));
        ref.set("id", id);
        ref.reference = true;
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = key(name);
        Object v = values.containsKey(name) ? values.get(name) : get(name);
        if (v == null) {
            v = new DynamicObjectCollection(type.childType(name), this);
            type.addProperty(name, v);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** The id of a reference, whether it is held as an object or as its id. */
    public static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
    private Object parent;

    /** The data object or collection that holds this entry row. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Property names match regardless of case, as on the host; "x_id" is the id of reference x. */
    private String key(String name) {
        if (!values.containsKey(name)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
            if (name.endsWith("_id") && name.indexOf('.') < 0) {
                return key(name.substring(0, name.length() - 3));
            }
        }
        return name;
    }
}
