// Stand-in for the host platform's application cache: the values of an app, kept in the store as records of
// "bos_appcache" (app, key, value).
package kd.bos.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class AppCache {

    private final String appId;

    private AppCache(String appId) {
        this.appId = appId;
    }

    public static AppCache get(String appId) {
        return new AppCache(appId);
    }

    public <T> T get(String key, Class<T> type) {
        DynamicObject record = Store.load("bos_appcache", appId + ":" + key);
        return record == null ? null : type.cast(record.get("value"));
    }

    public void put(String key, Object value) {
        DynamicObject record = new DynamicObject(Store.type("bos_appcache"));
        record.set("id", appId + ":" + key);
        record.set("app", appId);
        record.set("key", key);
        record.set("value", value);
        Store.save(record);
    }

    public void remove(String key) {
        Store.delete("bos_appcache", appId + ":" + key);
    }
}
