// Stand-in for the host platform's combo field: its items are the stored records of "bos_comboitem"
// (entity, property, value, name) for its entity and property.
package kd.bos.entity.property;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ComboProp extends DynamicProperty {

    private final String entity;

    public ComboProp(String entity, String name) {
        super(name);
        this.entity = entity;
    }

    /** Whether items are stored for the property of the entity. */
    public static boolean declared(String entity, String name) {
        return !new ComboProp(entity, name).getComboItems().isEmpty();
    }

    public List<ValueMapItem> getComboItems() {
        return Store.find("bos_comboitem", new QFilter("entity", "=", entity), new QFilter("property", "=", getName())).stream()
                .map(o -> new ValueMapItem(o.getString("value"), new LocaleString(o.getString("name"))))
                .collect(Collectors.toList());
    }

    public String getItemByName(String value) {
        return getComboItems().stream().filter(i -> i.getValue().equals(value)).map(i -> i.getName().getLocaleValue())
                .findFirst().orElse(null);
    }

    /** The title of the item with the value, or the value itself when no item has it. */
    public String getItemByNameAndShowStyle(String value, int showStyle) {
        String title = getItemByName(value);
        return title == null ? value : title;
    }
}
