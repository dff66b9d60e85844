/*
 * Adds an entity's property names to the field keys an operation loads, so later steps can read
 * every field of the bill.
 */
package kd.fi.er.business.utils;

import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 操作插件公共方法
 */
public class OperateUtils {

    /**
     * 加载单据的全部字段
     */
    public static void addAllFields(PreparePropertysEventArgs e, DynamicObjectType entityType, Map<String, Object> operateMeta) {
        // Adds every property name as it comes, without checking whether the key list already
        // holds that name.
        entityType.getProperties().forEach(p -> e.getFieldKeys().add(p.getName()));
    }

    /** 把单据的全部字段加入操作要加载的字段 */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType entityType, Map<String, Object> operateMeta) {
        // Skips names already present, so a field the caller listed earlier is not added a second
        // time.
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!e.getFieldKeys().contains(property.getName())) {
                e.getFieldKeys().add(property.getName());
            }
        }
    }
}
