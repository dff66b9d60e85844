// Stand-in for the host platform's JSON serialization; data objects are written as their values.
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.JsonData;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object obj) {
        if (obj instanceof Collection) {
            obj = ((Collection<?>) obj).stream().map(v -> v instanceof DynamicObject ? JsonData.toJson((DynamicObject) v) : v).collect(Collectors.toList());
        }
        return JSON.toJSONString(obj instanceof DynamicObject ? JsonData.toJson((DynamicObject) obj) : obj);
    }
}
