// Stand-in for the host platform's main entity type of a bill or base data form.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
        declare(name);
    }

    public DynamicProperty findProperty(String property) {
        return getProperty(property);
    }

    @Override
    public String toString() {
        return getName();
    }

    /** The entity and its entries by key: the entries that its metadata record ("bos_entitymeta") holds. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicObject meta : Store.find("bos_entitymeta", new QFilter("number", "=", getName()))) {
            for (Map.Entry<String, Object> e : meta.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    all.put(e.getKey(), (EntityType) childType(e.getKey()));
                }
            }
        }
        return all;
    }
}
