// Stand-in for the host platform's metadata service: the entity type named by an entity number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
