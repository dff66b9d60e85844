/*
 * Manually pushes the checked travel-request and vehicle-request bills to the service provider in
 * serverfield, and reports per bill number whether the push was allowed and how it went. All of
 * this runs inside a validator, once per data entity. The validator collects the checked rows of
 * both entries and calls syncApplyBills once per bill kind. That method loads the bills, groups
 * them by company and org, asks TripCommonUtil whether each pair may sync, pushes the allowed
 * bills and returns the numbers it refused. The validator then waits briefly, reads er_trip_log
 * for the current trace id and adds success and failure messages.
 */
package kd.fi.er.opplugin.trip.order;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Description: 审批单手动同步
 */
public class SyncApplyBillOp extends AbstractOperationServicePlugIn
{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // serverfield is the provider code that the validator reads and passes to every permission
        // check and push.
        e.getFieldKeys().add("serverfield");
    }


    private final Log logger = LogFactory.getLog(SyncApplyBillOp.class);

    /**
     * Prefixed to "billno" in syncApplyBills to name the entry's bill number column, e.g. "req" +
     * "billno" gives reqbillno.
     */
    private static final String REQ_PREFIX = "req";

    private static final String VEHICLE_PREFIX = "vehicle";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        // The sync runs during validation, and its outcome reaches the user only through
        // addMessage on each data entity.
        e.addValidator(new AbstractValidator()
        {
            @Override
            public void validate()
            {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities)
                {
                    DynamicObject entity = dataEntity.getDataEntity();

                    String server = entity.getString("serverfield");
                    DynamicObjectCollection reqEntry = entity.getDynamicObjectCollection("reqbillentryentity");
                    DynamicObjectCollection vehicleEntry = entity.getDynamicObjectCollection("vehiclebillentryentity");
                    //找出被勾选的单据
                    List<DynamicObject> reqSelectDatas = reqEntry.stream().filter(obj -> obj.getBoolean("reqcheckbox")).collect(Collectors.toList());
                    List<DynamicObject> vehicleSelectDatas = vehicleEntry.stream().filter(obj -> obj.getBoolean("vehiclecheckbox")).collect(Collectors.toList());

                    // Gathers the bill numbers whose company and org pair was refused, from both
                    // bill kinds.
                    Set<String> needRemindBillNoSet = Sets.newHashSetWithExpectedSize(16);
                    if (CollectionUtils.isNotEmpty(reqSelectDatas)) {
                        Set<String> notSyncBillNos = SyncApplyBillOp.this.syncApplyBills(reqSelectDatas, REQ_PREFIX, "er_tripreqbill", server);
                        needRemindBillNoSet.addAll(notSyncBillNos);
                    }

                    // Vehicle bills are skipped entirely when the provider is Supplier.ALI: they
                    // are neither pushed nor reported as refused. Their numbers still enter the
                    // log query below.
                    if (!Supplier.ALI.getValue().equals(server) && CollectionUtils.isNotEmpty(vehicleSelectDatas)) {

                        Set<String> notSyncBillNos = SyncApplyBillOp.this.syncApplyBills(vehicleSelectDatas, VEHICLE_PREFIX, "er_dailyvehiclebill", server);
                        needRemindBillNoSet.addAll(notSyncBillNos);
                    }

                    StringBuilder notSyncSb = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(needRemindBillNoSet)) {
                        for (String s : needRemindBillNoSet) {
                            // A fresh builder per bill number gives each refused bill its own
                            // message, so the texts do not pile up into one.
                            notSyncSb = new StringBuilder();
                            addMessage(dataEntity, notSyncSb.append(s).append(":").append(ResManager.loadKDString("该组织不允许同步当前类型审批单至对应服务商。", "TripSyncApplyBillMobPlugin_05", "fi-er-formplugin", new Object[0]))
                                    .append("\n").toString());
                        }
                    }

                    //等待0.2秒后再查询同步日志
                    try {
                        // Waits 200 ms before reading the sync log. If the sleep is interrupted,
                        // the error is only logged and the validator carries on.
                        Thread.sleep(200);
                    } catch (InterruptedException exception) {
                        logger.error("休眠错误", exception);
                    }

                    // Rebuilt from all checked rows, including those with a blank number and
                    // vehicle rows skipped for ALI. Only matching log rows affect the messages.
                    Set<String> billNos = reqEntry.stream().filter(obj -> obj.getBoolean("reqcheckbox")).map(obj -> obj.getString("reqbillno")).collect(Collectors.toSet());
                    billNos.addAll(vehicleEntry.stream().filter(obj -> obj.getBoolean("vehiclecheckbox")).map(obj -> obj.getString("vehiclebillno")).collect(Collectors.toSet()));
                    // The function values are loaded through ResManager, so they match log rows
                    // whose function holds those same localized texts for trip and vehicle
                    // requests.
                    QFilter or = new QFilter("function", "=", ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04", "fi-er-formplugin", new Object[0]))
                            .or("function", "=", ResManager.loadKDString("用车申请单", "ErHomeAddNewDialogPlugin_6", "fi-er-formplugin", new Object[0]));
                    // Filtering on the current trace id limits the result to log rows written
                    // under this request, which covers the pushes just made.
                    DynamicObjectCollection logs = QueryServiceHelper.query("er_trip_log", "server,status,billno_tag",
                            new QFilter[]{
                                    new QFilter("traceid", "=", RequestContext.get().getTraceId()),
                                    new QFilter("billno_tag", "in", billNos),
                                    or
                            });

                    if (CollectionUtils.isNotEmpty(logs)) {
                        // Status B counts as failure and A as success; other statuses are ignored.
                        Set<String> failBillNos = logs.stream().filter(obj -> obj.getString("status").equals("B")).map(obj -> obj.getString("billno_tag")).collect(Collectors.toSet());
                        // Messages appear only when at least one bill failed. For example, with X
                        // logged as A and Y as B, both "X: success" and "Y: failure" are added; if
                        // X alone is logged, with A, nothing is added.
                        if (CollectionUtils.isNotEmpty(failBillNos)) {
                            Set<String> successBillNos = logs.stream().filter(obj -> obj.getString("status").equals("A")).map(obj -> obj.getString("billno_tag")).collect(Collectors.toSet());
                            for (String successBillNo : successBillNos) {
                                notSyncSb = new StringBuilder();
                                addMessage(dataEntity, notSyncSb.append(successBillNo).append(":").append(ResManager.loadKDString("同步成功。", "TripSyncApplyBillMobPlugin_08", "fi-er-formplugin", new Object[0]))
                                        .append("\n").toString());
                            }
                            for (String failBillNo : failBillNos) {
                                notSyncSb = new StringBuilder();
                                addMessage(dataEntity, notSyncSb.append(failBillNo).append(":").append(ResManager.loadKDString("同步失败。", "TripSyncApplyBillMobPlugin_06", "fi-er-formplugin", new Object[0]))
                                        .append("\n").toString());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 申请单同步
     *
     * @param selectDatas 被勾选的数据
     * @return 组织不允许同步的单据编号
     */

    private Set<String> syncApplyBills(List<DynamicObject> selectDatas, String prefix, String formId, String server)
    {
        // Rows with a blank bill number are dropped, and the set removes duplicate numbers before
        // the query.
        Set<String> billNos = selectDatas.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString(prefix + "billno"))).map(obj -> obj.getString(prefix + "billno")).collect(Collectors.toSet());
        DynamicObjectCollection bills = QueryServiceHelper.query(formId, "id,billno,company,org,applier.id", new QFilter[]{new QFilter("billno", "in", billNos)});

        Map<String, List<DynamicObject>> sameCompanyAndOrgs = bills.stream().collect(Collectors.groupingBy(obj -> obj.getLong("company") + "-" + obj.getLong("org")));
        Set<String> keySet = sameCompanyAndOrgs.keySet();
        // One map is reused for every key, and both entries are overwritten before each
        // checkIsNeedBill call.
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        Map<String, Boolean> resultMap = Maps.newHashMapWithExpectedSize(keySet.size());
        for (String companyAndOrgKey : keySet) {
            String[] split = companyAndOrgKey.split("-");
            orgIdAndCompanyIdMap.put("orgId", Long.parseLong(split[1]));
            orgIdAndCompanyIdMap.put("companyId", Long.parseLong(split[0]));
            boolean currentResult = TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, formId);
            resultMap.put(companyAndOrgKey, currentResult);
        }
        Set<Map.Entry<String, Boolean>> entries = resultMap.entrySet();
        List<DynamicObject> needSyncBills = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, Boolean> entry : entries) {
            if (!entry.getValue()) {
                continue;
            }
            String companyAndOrgKey = entry.getKey();
            List<DynamicObject> billList = sameCompanyAndOrgs.get(companyAndOrgKey);
            if (CollectionUtils.isEmpty(billList)) {
                continue;
            }
            needSyncBills.addAll(billList);
        }

        // The push call depends on formId; any other form id pushes nothing. The final "1" is
        // passed unchanged to both push helpers.
        if (CollectionUtils.isNotEmpty(needSyncBills)) {
            if ("er_tripreqbill".equals(formId)) {
                // Each push has its own try block, so a failing bill is logged and the rest still
                // get pushed; the return value is discarded.
                needSyncBills.forEach(bill -> {
                    try {
                        //不处理返回值
                        TripCommonUtil.reqPush(bill.getString("billno"), bill.getString("id"), server, "1");
                    } catch (Exception ex) {
                        logger.error("不对外抛异常", ex);
                    }
                });
            } else if ("er_dailyvehiclebill".equals(formId)) {
                // The vehicle push also passes the applier id, which is read as applier.id in the
                // query above.
                needSyncBills.forEach(bill -> {
                    try {
                        //不处理返回值
                        CommonServiceHelper.dailyVehicleBillPush(bill.getLong("applier.id"), bill.getString("billno"), bill.getString("id"), server, "1");
                    } catch (Exception ex) {
                        logger.error("不对外抛异常", ex);
                    }
                });
            }
        }

        Set<String> restBillNos = Sets.newHashSetWithExpectedSize(sameCompanyAndOrgs.size());
        // Removes the allowed groups and keeps the refused ones. For example, with "1-2" allowed
        // and "1-3" refused, only the bills of "1-3" remain.
        sameCompanyAndOrgs.entrySet().removeIf(entry -> resultMap.get(entry.getKey()));
        if (!sameCompanyAndOrgs.isEmpty()) {

            for (Map.Entry<String, List<DynamicObject>> listEntry : sameCompanyAndOrgs.entrySet()) {

                restBillNos.addAll(listEntry.getValue().stream().map(obj -> obj.getString("billno")).collect(Collectors.toSet()));
            }
        }
        // Holds the bill numbers of refused groups; it is empty when every group was allowed or no
        // bill was found.
        return restBillNos;
    }

}
