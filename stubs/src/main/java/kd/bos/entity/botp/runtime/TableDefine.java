// Stand-in for the host platform's table definition of an entity in bill tracking; its id is that of the entity's
// "botp_tabledefine" record (id, entitykey).
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getTableId() {
        List<DynamicObject> found = Store.find("botp_tabledefine", new QFilter("entitykey", "=", entityNumber));
        return found.isEmpty() ? null : (Long) found.get(0).getPkValue();
    }
}
