/*
 * Wraps business data service calls for one entity name fixed at construction, so every query,
 * existence check, update and save goes to that entity. Queries load data objects through
 * BusinessDataServiceHelper, the existence check goes through QueryServiceHelper, and writes go
 * through SaveServiceHelper.
 */
package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据数据访问的实现，经业务数据服务读写一个实体
 */
public class ErDao implements IErDao {

    private final String entityName;

    public ErDao(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public DynamicObject[] query(QFilter filter) {
        // With no field list given, only id is loaded.
        return query("id", filter);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    @Override
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    @Override
    public boolean isExist(QFilter filter) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
    }

    @Override
    public void update(String field, Object value, QFilter filter) {
        // update loads only the named field for the matching rows, sets the value on each one, and
        // saves them all in one call; when nothing matches, an empty array is saved.
        DynamicObject[] objects = query(field, filter);
        for (DynamicObject object : objects) {
            object.set(field, value);
        }
        save(objects);
    }

    @Override
    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
