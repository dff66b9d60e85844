/*
 * Reads one value by key from the er_tripsyncsetting key-value table.
 */
package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅集成设置（er_tripsyncsetting 的 key、value）
 */
public class TripSyncConfigUtil {

    public static String getTripsyncSettingByKey(String key) {
        DynamicObject setting = QueryServiceHelper.queryOne("er_tripsyncsetting", "value", new QFilter[]{new QFilter("key", "=", key)});
        // A key with no row yields null, not an empty string.
        return setting == null ? null : setting.getString("value");
    }
}
