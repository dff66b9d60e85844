package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 操作插件公共方法
 */
public class OperateUtils {

    /**
     * 加载单据的全部字段
     */
    public static void addAllFields(PreparePropertysEventArgs e, DynamicObjectType entityType, Map<String, Object> operateMeta) {
        entityType.getProperties().forEach(p -> e.getFieldKeys().add(p.getName()));
    }
}
