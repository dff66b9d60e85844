// Stand-in for the host platform's base data service: an org sees the base data that it created and the
// base data that no org created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null"));
    }
}
