// Stand-in for the host platform's app parameter service: an org's parameters of an app are a record of
// "bos_sysparameter" in the store (appid, org, one value a parameter name).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        for (DynamicObject row : Store.find("bos_sysparameter", new QFilter("appid", "=", param.getAppId()),
                new QFilter("org", "=", param.getOrgId()))) {
            return row.get(name);
        }
        return null;
    }
}
