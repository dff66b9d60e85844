// Stand-in for the host platform's metadata service: the entity type named by an entity number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
