// Stand-in for the host platform's query service: selects fields of the stored records that pass the filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** The same query, named by the caller's algorithm key. */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy);
    }

    /** One row a record, or one a row of the entry that a selected field goes through; "org.id orgid" names a column;
     * no field named selects every field. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        String[] fields = selectFields.split(",");
        // orderBy is never read in this stub, so rows, and the cut that top makes, follow the
        // order Store.find returns, whereas the platform's query sorts its result by the orderBy
        // it is given.
        for (DynamicObject record : Store.find(entity)) {
            String entry = entryOf(record, fields);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = Store.copy(record);
                    DynamicObjectCollection only = new DynamicObjectCollection(row.getDataEntityType(), view);
                    only.add(row);
                    view.set(entry, only);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (!Store.passes(view, filters)) {
                    continue;
                }
                // no field named: every field
                DynamicObject out = selectFields.trim().isEmpty() ? view : new DynamicObject(type);
                for (String field : out == view ? new String[0] : fields) {
                    String[] parts = field.trim().split("\\s+");
                    List<Object> found = new ArrayList<>();
                    QFilter.collect(view, parts[0].split("\\."), 0, found);
                    out.set(parts[parts.length - 1], found.isEmpty() ? null : found.get(0));
                }
                result.add(out);
                if (top > 0 && result.size() >= top) {
                    return result;
                }
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject record, String[] fields) {
        for (String field : fields) {
            String first = field.trim().split("[.\\s]")[0];
            if (record.values().get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters, orderBy));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the records that pass the filters, at most top of them. */
    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }
}
