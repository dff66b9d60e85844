// Stand-in for the host platform's database: the records of each entity, in memory, in one JVM.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Set<String> TOUCHED = new LinkedHashSet<>();

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** A bill form (its number ends with "bill" or "_list") has a bill entity type. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, k -> k.endsWith("bill") || k.endsWith("_list") ? new BillEntityType(k) : new MainEntityType(k));
    }

    /** Empties the store; the entity types start again from their declared fields. */
    public static synchronized void clear() {
        RECORDS.clear();
        TYPES.clear();
        TOUCHED.clear();
    }

    /** The entities that were written since the last clear. */
    public static Set<String> touched() {
        return TOUCHED;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored records as they are now, to roll back to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        RECORDS.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void rollback(Map<String, Map<Object, DynamicObject>> snapshot) {
        RECORDS.clear();
        RECORDS.putAll(snapshot);
    }

    /** Gives new records and new entry rows an id and stores copies. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            giveIds(obj);
            String entity = obj.getDataEntityType().getName();
            table(entity).put(key(obj.getPkValue()), copy(obj));
            TOUCHED.add(entity);
        }
    }

    public static void giveIds(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object... ids) {
        for (Object id : ids) {
            table(entity).remove(key(id));
        }
        TOUCHED.add(entity);
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject obj = table(entity).get(key(id));
        return obj == null ? null : copy(obj);
    }

    /** A copy of the record that a reference points to: the record of its entity, else the one stored record with its id. */
    public static synchronized DynamicObject referenced(DynamicObject reference) {
        Object id = key(reference.getPkValue());
        if (reference.getDataEntityType() instanceof MainEntityType) {
            return load(reference.getDataEntityType().getName(), id);
        }
        List<DynamicObject> found = new ArrayList<>();
        RECORDS.values().stream().filter(rows -> rows.containsKey(id)).forEach(rows -> found.add(rows.get(id)));
        return found.size() == 1 ? copy(found.get(0)) : null;
    }

    /** Copies of the records that pass every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (passes(obj, filters)) {
                result.add(copy(obj));
            }
        }
        return result;
    }

    /**
     * The and-ed conditions on the fields of one entry hold on the same row, as in a join of the entry: the record
     * passes when, with one row taken of each entry that the filters go through, every filter holds.
     */
    public static boolean passes(DynamicObject obj, QFilter... filters) {
        if (filters == null) {
            return true;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            entries(obj, filter, entries);
        }
        return passes(obj, new ArrayList<>(entries), 0, filters);
    }

    private static boolean passes(DynamicObject obj, List<String> entries, int index, QFilter[] filters) {
        if (index == entries.size()) {
            return Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) obj.values().get(entries.get(index));
        if (rows.size() < 2) {
            return passes(obj, entries, index + 1, filters);
        }
        for (DynamicObject row : rows) {
            DynamicObject view = new DynamicObject(obj.getDataEntityType());
            view.values().putAll(obj.values());
            DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), rows.getParent());
            one.add(row);
            view.values().put(entries.get(index), one);
            if (passes(view, entries, index + 1, filters)) {
                return true;
            }
        }
        return false;
    }

    /** The entries of the record that the filter's paths go through. */
    private static void entries(DynamicObject obj, QFilter filter, Set<String> out) {
        if (filter == null) {
            return;
        }
        String[] path = filter.getProperty().split("\\.");
        if (path.length > 1 && obj.values().get(path[0]) instanceof DynamicObjectCollection) {
            out.add(path[0]);
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            entries(obj, nest.getFilter(), out);
        }
    }

    /** Ids are compared as longs where they are numbers. */
    public static Object key(Object id) {
        id = DynamicObject.refId(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        return v;
    }
}
