// Stand-in for the host platform's entity type: named by the entity number (an entry's type by the entry key);
// its properties are the fields that the main code's /entities.properties declares for it ("<entity>=<field>,...",
// an entry "<entity>.<entry>=<field>,...", "<field>:<entity>" a reference to records of that entity), and those its
// objects hold: an entry, a reference (base data), a decimal (amount) or another value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import kd.bos.orm.Store;

public class DynamicObjectType implements IDataEntityType {

    private static final Properties FIELDS = new Properties();

    static {
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/entities.properties")) {
            FIELDS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> children = new LinkedHashMap<>();
    private final Map<String, String> references = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Declares the fields and entries that the resource lists under the key (the entity, or "entity.entry"). */
    protected void declare(String key) {
        for (String field : FIELDS.getProperty(key, "").split(",")) {
            String[] parts = field.trim().split(":");
            if (parts.length == 2) {
                references.put(parts[0], parts[1]);
                properties.put(parts[0], new BasedataProp(parts[0]));
            } else if (!parts[0].isEmpty()) {
                properties.put(parts[0], new DynamicProperty(parts[0]));
            }
        }
        for (String entry : FIELDS.stringPropertyNames()) {
            if (entry.startsWith(key + ".") && entry.indexOf('.', key.length() + 1) < 0) {
                String entryKey = entry.substring(key.length() + 1);
                EntityType rows = new EntityType(entryKey);
                rows.declare(entry);
                children.put(entryKey, rows);
                properties.put(entryKey, new EntryProp(entryKey, rows));
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type of the rows or the referenced objects under a property: a declared reference has its entity's type. */
    public DynamicObjectType childType(String property) {
        String entity = references.get(property);
        if (entity != null) {
            return Store.type(entity);
        }
        synchronized (this) {
            return children.computeIfAbsent(property, EntityType::new);
        }
    }

    /** Records a property the first time an object of this type holds a value for it; a declared field holding a decimal is an amount. */
    public synchronized void addProperty(String property, Object value) {
        DynamicProperty known = properties.get(property);
        if (value instanceof DynamicObjectCollection && !(known instanceof EntryProp)) {
            properties.put(property, new EntryProp(property, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (value instanceof DynamicObject && !(known instanceof BasedataProp)) {
            properties.put(property, new BasedataProp(property));
        } else if (known == null || value instanceof BigDecimal && known.getClass() == DynamicProperty.class) {
            properties.put(property, value instanceof BigDecimal ? new AmountProp(property) : new DynamicProperty(property));
        }
    }

    public DataEntityPropertyCollection getProperties() {
        List<DynamicProperty> known;
        synchronized (this) {
            known = new ArrayList<>(properties.values());
        }
        List<DynamicProperty> typed = new ArrayList<>();
        for (DynamicProperty p : known) {
            typed.add(typed(p.getName(), p));
        }
        return new DataEntityPropertyCollection(typed);
    }

    public DynamicProperty getProperty(String property) {
        DynamicProperty known;
        synchronized (this) {
            known = properties.get(property);
        }
        return typed(property, known);
    }

    /** A property with items stored for it is a combo field; a field that the metadata gives an org view is an org field. */
    private DynamicProperty typed(String property, DynamicProperty known) {
        if (ComboProp.declared(name, property)) {
            return new ComboProp(name, property);
        }
        DynamicObject field = MetadataServiceHelper.getField(name, property);
        return field != null && field.get("orgview") != null ? new OrgProp(property, field.getString("orgview")) : known;
    }
}
