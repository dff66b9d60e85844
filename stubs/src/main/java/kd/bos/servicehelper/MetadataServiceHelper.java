// Stand-in for the host platform's metadata service: an entity's type, and what its fields refer to, read from
// the "bos_entitymeta" records in the store: {"number": entity, field: {"entity": referred entity,
// "orgview": org view id, "multi": true}, entry: [{field: {...}}]}.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** What a field of an entity (or of an entry, named by its key) refers to; null for a plain field. */
    public static DynamicObject getField(String type, String field) {
        for (DynamicObject meta : Store.find("bos_entitymeta")) {
            Object entry = meta.values().get(type);
            if (type.equals(meta.getString("number"))) {
                return meta.getDynamicObject(field);
            }
            if (entry instanceof DynamicObjectCollection && !((DynamicObjectCollection) entry).isEmpty()) {
                return ((DynamicObjectCollection) entry).get(0).getDynamicObject(field);
            }
        }
        return null;
    }
}
