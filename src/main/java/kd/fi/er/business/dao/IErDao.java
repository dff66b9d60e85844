/*
 * Contract for reading and writing the bills of one entity: filtered queries, single-row lookups
 * by key or by filters, existence checks, single-field updates and saves.
 */
package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单据数据访问：按实体读写数据
 */
public interface IErDao {

    DynamicObject[] query(QFilter filter);

    DynamicObject[] query(String selectFields, QFilter filter);

    DynamicObject queryOne(String selectFields, Object pk);

    DynamicObject queryOne(String selectFields, QFilter[] filters);

    boolean isExist(QFilter filter);

    void update(String field, Object value, QFilter filter);

    void save(DynamicObject[] dataEntities);
}
