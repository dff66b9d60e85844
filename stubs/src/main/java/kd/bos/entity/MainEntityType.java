// Stand-in for the host platform's main entity type of a bill or base data form.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName();
    }
}
