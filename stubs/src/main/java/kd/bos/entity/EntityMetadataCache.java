// Stand-in for the host platform's metadata cache: entity types by entity number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return new TableDefine(entity);
    }

    /** The table of a table id: the entity that its "botp_tabledefine" record names, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject table = Store.load("botp_tabledefine", tableId);
        return table == null ? null : new TableDefine(table.getString("entitykey"));
    }
}
