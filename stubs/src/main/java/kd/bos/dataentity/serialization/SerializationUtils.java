// Stand-in for the host platform's serializer: data objects and other values as JSON text.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.JsonData;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return JsonData.toJson((DynamicObject) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
