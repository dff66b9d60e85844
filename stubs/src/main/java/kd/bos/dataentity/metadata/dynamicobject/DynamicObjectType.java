// Stand-in for the host platform's entity type: named by the entity number (an entry's type by the entry key);
// its properties are those its objects hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> children = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type of the rows or the referenced objects under a property. */
    public synchronized DynamicObjectType childType(String property) {
        return children.computeIfAbsent(property, DynamicObjectType::new);
    }

    /** Records a property the first time an object of this type holds a value for it. */
    public synchronized void addProperty(String property, Object value) {
        DynamicProperty known = properties.get(property);
        if (value instanceof DynamicObjectCollection && !(known instanceof EntryProp)) {
            properties.put(property, new EntryProp(property, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (known == null) {
            properties.put(property, new DynamicProperty(property));
        }
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** A property with items stored for it is a combo field. */
    public DynamicProperty getProperty(String property) {
        return ComboProp.declared(name, property) ? new ComboProp(name, property) : properties.get(property);
    }
}
