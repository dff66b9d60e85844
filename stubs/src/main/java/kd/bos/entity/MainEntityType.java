// Stand-in for the host platform's main entity type of a bill or base data form.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public DynamicProperty findProperty(String property) {
        return getProperty(property);
    }
}
