package kd.fi.er.business.trip.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅公共方法
 */
public class TripCommonUtil {

    /**
     * 是否有启用的差旅服务商（er_bizinfo 的 enable）；fromCache 为真时先取应用缓存
     */
    public static Boolean reqBookIsEnableServer(Boolean fromCache) {
        String cached = fromCache ? ErCommonUtils.getKeyValueFromAppCache("trip_flag_isEnableServer", String.class) : null;
        if (cached != null) {
            return Boolean.valueOf(cached);
        }
        return QueryServiceHelper.exists("er_bizinfo", new QFilter[]{new QFilter("enable", "=", true)});
    }
}
