/*
 * Runs around the unsubmit operation of the trip reimbursement bill. Before the transaction, each
 * valid bill's current billstatus is cached in the application cache under a key built from its
 * primary key. Inside the transaction, every trip entry row is set back to status A. After the
 * transaction, for bills now in status A or H, the cached prior status decides whether the linked
 * trip request bill is written back, and that cache entry is then dropped. A second per-bill
 * marker in the "er" app cache makes a loan bill whose marker is already present skip that step.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单撤销提交op
 *
 */
public class ErTripReimburseBillUnsubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ErTripReimburseBillUnsubmitOp.class);

    /**
     * Adds the field keys that must be loaded on the bills this operation receives, including the
     * trip entry rows whose tripentrystatus is changed in beginOperationTransaction; several keys
     * appear more than once in the list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("clearloanentry");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("ordernum");
        fieldKeys.add("orderformid");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("reqaccountentryid"); //引出单据行id
        fieldKeys.add("tripentrystatus");
        fieldKeys.add("tripentrysourceid"); //行来源引出
        fieldKeys.add("sourcebillid"); //来源单据id
        fieldKeys.add("accsourceentryid");
        fieldKeys.add("accloanamount");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("rstartdate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("expenseitem");
        fieldKeys.add("entryamount");
        fieldKeys.add("srcloanbalamount");
        fieldKeys.add("accountentry");
        fieldKeys.add("reqaccountentryid");
        fieldKeys.add("clearloanentry");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("accsourceentryid");
        fieldKeys.add("accloanamount");
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("rstartdate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("expenseitem");
        fieldKeys.add("entryamount");
        fieldKeys.add("srcloanbalamount");
        fieldKeys.add("accountentry");
        fieldKeys.add("reqaccountentryid");
        fieldKeys.add("clearloanentry");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");

        fieldKeys.add("tripentry");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity");
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");
        fieldKeys.add("provider");
        fieldKeys.add("isloan");
    }

    /**
     * Runs before the transaction, so the status saved here is the one the bill had before
     * unsubmitting; afterExecuteOperationTransaction reads it back by the same key and removes it.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        /**
         * 记录原来的单据状态
         */
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity entity : validExtDataEntities) {
            // Example: bill id 1001 gives the key beforetrip_reimburse_unsubmit_1001.
            String key = "beforetrip_reimburse_unsubmit_"+entity.getBillPkId();
            ErCommonUtils.putKeyValueToAppCache(key,entity.getValue("billstatus"));
        }
    }

    /**
     * Every trip entry row of every bill is set to status A inside the transaction, so the change
     * is saved with the unsubmit itself; the row's current status is not checked.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 还原差旅费用申报单行状态
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripenrty : tripenrtys) {
                tripenrty.set("tripentrystatus", "A");
            }
        }
    }

    /**
     * Runs after the transaction, when each bill carries its post-unsubmit billstatus.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null array skips all work.
        if (dataEntities != null) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject tripReimburseBill = dataEntities[i];
                Long pkValue= (Long) tripReimburseBill.getPkValue();
                /**
                 * 借款单据已在缓存中标记过时，移除标记并结束处理
                 */
                String key_prefix = "trip_reimburse_unsubmit_";
                String key = key_prefix + pkValue;
                if (e.getDataEntities().length > 0){
                    // The marker is present and the bill is a loan bill, so the marker is removed
                    // directly from the "er" app cache and the bill gets no write-back in this
                    // pass.
                    if (ErCommonUtils.getKeyValueFromAppCache(key,Long.class)!= null){
                        boolean isloan = tripReimburseBill.getBoolean("isloan");
                        if (isloan){
                            AppCache.get("er").remove(key);
                            continue;
                        }
                    }
                }
                // Reached when no marker existed or the bill is not a loan bill. The marker is set
                // to the bill id, so for a loan bill the next pass through here finds it and
                // skips.
                ErCommonUtils.putKeyValueToAppCache(key,pkValue);
                //单据状态为A或H
                if (StringUtils.equalsIgnoreCase(tripReimburseBill.getString("billstatus"), "A")
                        ||StringUtils.equalsIgnoreCase(tripReimburseBill.getString("billstatus"),"H")) {
                    /**
                     * 原状态为D的单据，不反写申请单
                     */
                    String beforeStatus = ErCommonUtils.getKeyValueFromAppCache("beforetrip_reimburse_unsubmit_"+pkValue,String.class);
                    // A missing cached status is null, which is not "D", so write-back still
                    // happens. Example: a bill cached as D and now A is not written back; one
                    // cached as B and now A is.
                    if (!"D".equals(beforeStatus)){
                        ReverseBillServiceHelper.writeTripreqbillFromTripreimbursebill(tripReimburseBill, false, false,true,false);
                    }
                    // Removed only for bills now in status A or H; for any other status the
                    // before-status key stays in the cache.
                    ErCommonUtils.removeKeyFromAppCache("beforetrip_reimburse_unsubmit_"+pkValue);
                }
            }
        }
    }
}
