package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/** 操作插件的通用方法 */
public class OperateUtils {

    /** 操作加载单据的全部字段 */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType entityType, Map<String, Object> operateMeta) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            e.getFieldKeys().add(property.getName());
        }
    }
}
