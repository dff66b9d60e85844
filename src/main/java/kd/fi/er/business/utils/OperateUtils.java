package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/** 操作插件的公共处理。 */
public class OperateUtils {

    /** 加载单据的全部字段。 */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType entityType, Map<String, Object> operateMeta) {
        List<String> fieldKeys = e.getFieldKeys();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!fieldKeys.contains(property.getName())) {
                fieldKeys.add(property.getName());
            }
        }
    }
}
