// Stand-in for the host platform's ORM: hands out ids from the store's generator, entity types and queries over the store.
package kd.bos.orm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** The query's rows; with a distinct option a row that repeats an earlier one is left out. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top,
            WithDistinctable distinct) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, selectFields, filters, orderBy, top);
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        Set<String> seen = new HashSet<>();
        for (DynamicObject row : all) {
            if (distinct == null || seen.add(row.values().toString())) {
                rows.add(row);
            }
        }
        return new DataSet(rows);
    }
}
