// Stand-in for the host platform's delete service: removes stored records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        Object[] ids = Store.find(entity, filters).stream().map(o -> o.getPkValue()).toArray();
        Store.delete(entity, ids);
        return ids.length;
    }

    public static void delete(String entity, Object[] pks) {
        Store.delete(entity, pks);
    }
}
