// Stand-in for the invoice cloud API: the invoice cloud's name of a bill type, kept in the store as "bos_entityobject" records.
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class APIHelper {

    /** The name the shared service center knows a bill type by; the entity number when none is stored. */
    public static String getEntityNameSSc(String entity) {
        DynamicObject type = QueryServiceHelper.queryOne("bos_entityobject", "name", new QFilter[]{new QFilter("number", "=", entity)});
        return type == null ? entity : type.getString("name");
    }
}
