/*
 * Connects expense bills to travel service providers and to the message queue. checkIsNeedBill,
 * isEnbleServer and reqBookIsEnableServer read the er_bizinfo settings to decide whether syncing
 * applies. invoke and push call TripSupplierServer directly, and each saves one er_trip_log row
 * built by log, whether the provider reports success or failure. reqPush loads the applier and
 * then hands over to push. The four queue methods differ only in queue name and share publish,
 * which sends the same five-key map.
 */
package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;

import tripsupplier.TripSupplierServer;

/**
 * 差旅公共方法：服务商设置（er_bizinfo：servers 服务商、enable，分录 entryentity 的 org 与 billtype 为允许同步的组织和单据类型），
 * 向服务商推送单据并记同步日志（er_trip_log），向消息队列发同步消息
 */
public class TripCommonUtil {

    /** 单据的组织或公司在该服务商设置中允许同步这类单据 */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyIdMap, String formId) {
        // Matches any enabled setting of this provider that has an entry row for this form id
        // whose org is either the bill's org or its company. The map must hold the keys orgId and
        // companyId.
        QFilter filter = new QFilter("servers", "=", server).and("enable", "=", true).and("entryentity.billtype", "=", formId)
                .and("entryentity.org", "in", new Object[]{orgIdAndCompanyIdMap.get("orgId"), orgIdAndCompanyIdMap.get("companyId")});
        // Only whether a row exists matters; the selected fields are not read.
        return !QueryServiceHelper.query("er_bizinfo", "id,entryentity.org", new QFilter[]{filter}).isEmpty();
    }

    /** 调用服务商接口，返回其应答；调用记入同步日志 */
    @SuppressWarnings("unchecked")
    public static Object invoke(String server, String formId, Long companyId, String method, Map<String, Object> params) {
        // The answer must be a non-empty list of maps; only the first element's success flag sets
        // the log status.
        List<Map<String, Object>> answer = (List<Map<String, Object>>) TripSupplierServer.call(server, formId, method, params);
        // Boolean.TRUE.equals counts a missing or non-Boolean flag as failure.
        boolean success = Boolean.TRUE.equals(answer.get(0).get("success"));
        // The whole answer is logged as text. billno comes from params and is null when params has
        // none.
        DynamicObject log = log(server, method, (String) params.get("billno"), success, String.valueOf(answer));
        // company is set only here, because log takes no company; push leaves it unset.
        log.set("company", companyId);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return answer;
    }

    /** 服务商（按枚举名）已启用 */
    public static Boolean isEnbleServer(String supplierName) {
        // Supplier.valueOf expects the enum constant name, not its code; an unknown name throws
        // IllegalArgumentException.
        return QueryServiceHelper.exists("er_bizinfo",
                new QFilter[]{new QFilter("servers", "=", Supplier.valueOf(supplierName).getValue()), new QFilter("enable", "=", true)});
    }

    /** 向服务商推送一张申请单，出行人按工号；结果记入同步日志：A 成功，B 失败 */
    public static boolean push(String server, String formId, String billno, Long applierId, String syncType) {
        // A missing user sends null instead of a number.
        DynamicObject applier = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", applierId)});
        // A null result means success; any other text is the refusal, and it is logged as the
        // message.
        String refusal = TripSupplierServer.receive(server, formId, billno, applier == null ? null : applier.getString("number"), syncType);
        // Any form id other than er_tripreqbill gets the vehicle application label in the log.
        String function = "er_tripreqbill".equals(formId)
                ? ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04", "fi-er-formplugin", new Object[0])
                : ResManager.loadKDString("用车申请单", "ErHomeAddNewDialogPlugin_6", "fi-er-formplugin", new Object[0]);
        SaveServiceHelper.save(new DynamicObject[]{log(server, function, billno, refusal == null, refusal)});
        return refusal == null;
    }

    /**
     * The three daily queue methods send approveType as null; only pushReqbillToMQ passes one.
     */
    public static void pushDailyApplBill(String entityName, Long billId, String operateKey, String syncStatus) {
        publish("fi.er.tripsync.dailyapplybill", entityName, billId, operateKey, null, syncStatus);
    }

    public static void pushDailyVehicleBillToMQ(String entityName, Long billId, String operateKey, String syncStatus) {
        publish("fi.er.tripsync.dailyvehiclebill", entityName, billId, operateKey, null, syncStatus);
    }

    public static void pushMealApplicationBillToMQ(String entityName, Long billId, String operateKey, String syncStatus) {
        publish("fi.er.tripsync.mealapplicationbill", entityName, billId, operateKey, null, syncStatus);
    }

    public static void pushReqbillToMQ(String entityName, Long billId, String operateKey, String approveType, String syncStatus) {
        publish("fi.er.tripsync.reqbill", entityName, billId, operateKey, approveType, syncStatus);
    }

    /**
     * 是否有启用的差旅服务商（er_bizinfo 的 enable）；fromCache 为真时先取应用缓存
     */
    public static Boolean reqBookIsEnableServer(Boolean fromCache) {
        // With fromCache false, or no cached text, the database is queried, and that result is not
        // written back to the cache.
        String cached = fromCache ? ErCommonUtils.getKeyValueFromAppCache("trip_flag_isEnableServer", String.class) : null;
        if (cached != null) {
            // Boolean.valueOf reads anything but true, ignoring case, as false.
            return Boolean.valueOf(cached);
        }
        // True if any provider at all is enabled.
        return QueryServiceHelper.exists("er_bizinfo", new QFilter[]{new QFilter("enable", "=", true)});
    }

    /** 出差申请单推送给服务商，出行人为申请人 */
    public static boolean reqPush(String billno, String id, String server, String syncType) {
        // id must be numeric text, because it is parsed with Long.valueOf.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "er_tripreqbill", "id,applier");
        return push(server, "er_tripreqbill", billno, bill.getLong("applier"), syncType);
    }

    private static DynamicObject log(String server, String function, String billno, boolean success, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_trip_log");
        // The trace id ties the log row to the current request.
        log.set("traceid", RequestContext.get().getTraceId());
        log.set("server", server);
        log.set("function", function);
        log.set("billno_tag", billno);
        log.set("status", success ? "A" : "B");
        log.set("message", message);
        return log;
    }

    private static void publish(String queue, String entityName, Long billId, String operateKey, String approveType, String syncStatus) {
        // HashMap accepts null values, so approveType is still sent as a key when it is null.
        Map<String, Object> message = new HashMap<>();
        message.put("billId", billId);
        message.put("entityName", entityName);
        message.put("operateKey", operateKey);
        message.put("approveType", approveType);
        message.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", queue, message);
    }
}
