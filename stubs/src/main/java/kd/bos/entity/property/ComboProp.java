// Stand-in for the host platform's drop-down property; its items are not modelled, so a value is its own title.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name) {
        super(name);
    }

    public String getItemByNameAndShowStyle(String value, int showStyle) {
        return value;
    }
}
