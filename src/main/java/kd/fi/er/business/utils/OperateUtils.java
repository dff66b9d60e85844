package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 操作插件公共方法
 */
public class OperateUtils {

    /** 把单据的全部字段加入操作要加载的字段 */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType entityType, Map<String, Object> operateMeta) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!e.getFieldKeys().contains(property.getName())) {
                e.getFieldKeys().add(property.getName());
            }
        }
    }
}
