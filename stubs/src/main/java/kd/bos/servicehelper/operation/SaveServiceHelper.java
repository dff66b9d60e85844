// Stand-in for the host platform's save service: stores copies, giving new records an id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject... dataEntities) {
        Store.save(dataEntities);
    }
}
