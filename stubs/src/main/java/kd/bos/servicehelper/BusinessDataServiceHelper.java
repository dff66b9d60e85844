// Stand-in for the host platform's business data service: loads whole copies of stored records.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    /** The selected fields (an "entry.field" one of an entry) become properties of the entity's type, as on the host. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        DynamicObjectType type = Store.type(entity);
        for (String field : selectProperties == null ? new String[0] : selectProperties.split(",")) {
            String[] path = field.trim().split("\\.");
            if (path.length == 2 && !(type.getProperty(path[0]) instanceof BasedataProp)) {
                type.addProperty(path[0], new DynamicObjectCollection(type.childType(path[0]), null));
                type.childType(path[0]).addProperty(path[1], null);
            } else if (path.length == 1 && !path[0].isEmpty()) {
                type.addProperty(path[0], null);
            }
        }
        // Every stored field of each record comes back, not only the selected ones; the selection
        // here just adds properties to the entity type.
        List<DynamicObject> found = Store.find(entity, filters);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * selectProperties is ignored and the whole record loads, unlike the host, which fills only
     * the selected fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * No cache is kept here: each call reads the store anew and returns a fresh copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectProperties, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }
}
