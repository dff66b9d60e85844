// Stand-in for the host platform's entity type: named by the entity number; its properties are those its objects hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {

    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(String property) {
        propertyNames.add(property);
    }

    public Set<String> propertyNames() {
        return propertyNames;
    }
}
