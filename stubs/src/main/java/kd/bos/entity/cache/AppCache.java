// Stand-in for the host platform's application cache: a region's values, kept in the store as "bos_appcache"
// records (id "region:key", value).
package kd.bos.entity.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class AppCache {

    private final String region;

    private AppCache(String region) {
        this.region = region;
    }

    public static AppCache get(String region) {
        return new AppCache(region);
    }

    public <T> T get(String key, Class<T> type) {
        DynamicObject entry = Store.load("bos_appcache", region + ":" + key);
        return entry == null || entry.get("value") == null ? null : type.cast(entry.get("value"));
    }

    public void put(String key, Object value) {
        DynamicObject entry = new DynamicObject(Store.type("bos_appcache"));
        entry.set("id", region + ":" + key);
        entry.set("value", value);
        Store.save(entry);
    }

    public void remove(String key) {
        Store.delete("bos_appcache", region + ":" + key);
    }
}
