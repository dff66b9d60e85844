/*
 * Hands out a new ErDao bound to the given entity name on every call, with no caching.
 */
package kd.fi.er.business.dao.factory;

import kd.fi.er.business.dao.ErDao;
import kd.fi.er.business.dao.IErDao;

/**
 * 按实体取得数据访问对象
 */
public class ErDaoFactory {

    public static IErDao getInstance(String entityName) {
        return new ErDao(entityName);
    }
}
