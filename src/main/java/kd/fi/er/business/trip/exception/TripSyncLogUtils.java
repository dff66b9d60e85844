/*
 * Reformats JSON object text into indented form before it is stored.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 差旅同步日志工具
 */
public class TripSyncLogUtils {

    /**
     * 报文存入大文本字段前整理为缩进格式，字段顺序与空值照旧
     */
    public static String genClobJsonStr(String json) {
        // OrderedField keeps the keys in input order and WriteMapNullValue keeps null-valued keys,
        // so only the layout changes.
        return JSON.toJSONString(JSON.parseObject(json, Feature.OrderedField), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue);
    }
}
