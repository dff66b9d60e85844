// Stand-in for the host platform's data loading: turns JSON records into data objects and back, for the example and tests.
package kd.bos.orm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class JsonData {

    /** Stores the records of each entity as given, ids included. */
    public static void store(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            Store.save(toObjects(entity, data.getJSONArray(entity)));
        }
    }

    public static DynamicObject[] toObjects(String entity, JSONArray array) {
        DynamicObject[] objects = new DynamicObject[array.size()];
        for (int i = 0; i < array.size(); i++) {
            objects[i] = toObject(Store.type(entity), array.getJSONObject(i));
        }
        return objects;
    }

    /** A JSON object becomes a data object ({"zh_CN": text} a stored text), an array of objects an entry, a whole number a long, "yyyy-MM-dd" a date. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("zh_CN")) {
                v = new OrmLocaleValue(((JSONObject) v).getString("zh_CN"));
            } else if (v instanceof JSONObject) {
                v = toObject(type.childType(e.getKey()), (JSONObject) v);
            } else if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.childType(e.getKey()), obj);
                for (Object row : (JSONArray) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
                }
                v = rows;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                try {
                    v = new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
                } catch (ParseException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    public static Map<String, Object> toJson(DynamicObject obj) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof LocaleString) {
                v = v.toString();
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
