package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

/** 报销公共服务。 */
public class CommonServiceHelper {

    /** 用车申请单推送给商旅服务商，结果记入同步日志 */
    public static boolean dailyVehicleBillPush(Long applierId, String billno, String id, String server, String syncType) {
        return TripCommonUtil.push(server, "er_dailyvehiclebill", billno, applierId, syncType);
    }

    /** 用户是否在该类型的免审白名单中 */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        return QueryServiceHelper.exists("er_noapprovawhitelist",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("type", "=", type), new QFilter("enable", "=", true)});
    }
}
