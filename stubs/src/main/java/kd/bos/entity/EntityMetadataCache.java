// Stand-in for the host platform's metadata cache: entity types by entity number.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.Store;

public class EntityMetadataCache {

    public static TableDefine loadMainTableDefine(String entity) {
        return new TableDefine(entity);
    }

    /** The table of a table id: the stored entity whose table has that id, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        return Store.entities().stream().map(TableDefine::new).filter(t -> t.getTableId().equals(tableId)).findFirst().orElse(null);
    }
}
