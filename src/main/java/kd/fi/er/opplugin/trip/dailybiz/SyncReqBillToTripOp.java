/*
 * Forwards operations on several expense bill types to the travel integration by pushing each
 * affected bill to a message queue, with an approval type and status code chosen from the bill
 * type and operation key. initialize records the bill entity name and operation key.
 * onPreparePropertys loads the fields later checks read, and onAddValidators attaches an
 * order-check validator for some bill and operation pairs. afterExecuteOperationTransaction
 * dispatches each bill: trip request and reimbursement bills go through private helpers, vehicle
 * bills are pushed inline, and daily apply and public reimbursement bills are pushed on a
 * background task.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.validator.trip.dailybiz.DailyApplyCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReimburseCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReqCheckOrderValidator;

public class SyncReqBillToTripOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory
            .getLog(SyncReqBillToTripOp.class);

    /**
     * Stays null when the bill type is not a BillEntityType. A switch on a null String throws
     * NullPointerException, so every switch below assumes initialize found a bill type.
     */
    private String entityNumber;

    private String operateKey;

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // Only a BillEntityType supplies the name used as entityNumber; any other entity type
        // leaves it unset.
        IDataEntityType entityType = this.billEntityType;
        BillEntityType mainType = null;
        if (entityType instanceof BillEntityType){
            mainType = (BillEntityType) entityType;
        }

        if (null != mainType){
            entityNumber = mainType.getName();
        }

        Map<String, Object> OpParameter = this.operateMeta;
        if (OpParameter != null && OpParameter.get("key") != null) {
            operateKey = (String) OpParameter.get("key");
        }
        logger.info("商旅集成,申请单同步,业务单据是:" + entityNumber + ",业务操作是:" + operateKey);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)  {
        super.onPreparePropertys(e);
        // Adds the fields the operation must load, so that later reads work. For example, isloan
        // and applier are read in handleReqBillSync for trip request bills. Unlisted entities add
        // nothing.
        List<String> fieldKeys = e.getFieldKeys();
        switch (entityNumber){
            case "er_tripreqbill":
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("isloan");
                fieldKeys.add("ischange");
                fieldKeys.add("company");
                break;
            case "er_tripreimbursebill":
                fieldKeys.add("tripentry");
                fieldKeys.add("entryentity");
                fieldKeys.add("ordernum");
                break;
            case "er_dailyvehiclebill":
                fieldKeys.add("applier");
                fieldKeys.add("billno");
                fieldKeys.add("company");
                break;
            case "er_dailyapplybill":
                fieldKeys.add("billno");
                fieldKeys.add("reimbursetype");
                fieldKeys.add("company");
                break;
            default:
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e)  {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        // Each matching key falls through into its empty default, so at most one validator is
        // added per operation, and combinations not listed add none.
        switch (entityNumber){
            case "er_tripreqbill":
                switch (operateKey){
                    case "tripchange":
                    case "invalidbtn":
                    case "noapproval":
                    case "unsubmit":
                    case "closebill":
                    case "unaudit":
                        validators.add(new TripReqCheckOrderValidator());
                    default:
                }
                break;
            case "er_tripreimbursebill":
                switch (operateKey){
                    case "submit":
                        validators.add(new TripReimburseCheckOrderValidator());
                    default:
                }
                break;
            case "er_dailyapplybill":
                switch (operateKey){
                    case "unaudit":
                        validators.add(new DailyApplyCheckOrderValidator());
                    default:
                }
                break;
            default:
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)  {
        super.afterExecuteOperationTransaction(e);
        // Unlisted bill types and operation keys reach empty defaults, so nothing is pushed for
        // them.
        switch (entityNumber){
            case "er_tripreqbill":

                // Submit and unsubmit send checkIsVip with status 1 and 2. Audit and triprevoke
                // send alreadyApproved with 1, and the withdrawing operations send alreadyApproved
                // with 2. For example, audit calls handleReqBillSync(e, "alreadyApproved", "1",
                // "audit").
                switch (operateKey){
                    // 提交和撤销时判断是否是vip客户
                    case "submit":
                        handleReqBillSync(e, "checkIsVip", "1", operateKey);
                        break;
                    case "unsubmit":
                        handleReqBillSync(e, "checkIsVip", "2", operateKey);
                        break;
                    case "audit":
                    case "triprevoke":
                        handleReqBillSync(e,"alreadyApproved","1", operateKey);
                        break;
                    case "tripchange":
                    case "invalidbtn":
                    case "noapproval":
                    case "closebill":
                    case "unaudit":
                        handleReqBillSync(e,"alreadyApproved","2", operateKey);
                        break;
                    default:
                }
                break;

            case "er_tripreimbursebill":
                // Reimbursement bills send status 2 on submit and 3 on any of the four reversing
                // operations; other keys push nothing.
                switch (operateKey){
                    case "submit":
                        handleReburseBillSync(e,"2");
                        break;
                    case "unsubmit":
                    case "invalidbtn":
                    case "noapproval":
                    case "unaudit":
                        handleReburseBillSync(e,"3");
                        break;
                    default:
                }
                break;
            case "er_dailyvehiclebill":
                // Vehicle bills are pushed synchronously, one call per bill, with status 1 for
                // submit or audit and 2 for unsubmit or noapproval.
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "submit":
                        case "audit":
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(), operateKey, "1");
                            break;
                        case "unsubmit":
                        case "noapproval":
                            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(), operateKey, "2");
                            break;
                    }
                }
                break;
            case "er_dailyapplybill":
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit":
                            // The push runs as an ER_TRIP_TASK with the current RequestContext
                            // passed along. The Runnable captures this iteration's bill, while
                            // operateKey is read from the field when the task runs.
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "1");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "closebill":
                        case "unaudit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                    }
                }
                break;
            // Public reimbursement bills reuse the daily apply push method under their own entity
            // name, sending 2 on audit and 3 on unaudit. Only the primary key is read, which is
            // why onPreparePropertys adds no fields for this type.
            case "er_publicreimbursebill":
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "unaudit":
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill",
                                            (Long) dynamicObject.getPkValue(), operateKey, "3");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                    }
                }
                break;
            default:
        }
    }

    /**
     * 申请单提交或审核同步给商旅
     */
    private void handleReqBillSync(AfterOperationArgs e,String approveType,String syncStatus, String operateKey){
        // Bills flagged isloan are only logged, so a trip loan bill never reaches the queue from
        // this helper.
        for (DynamicObject dynamicObject: e.getDataEntities()){
            if (dynamicObject.getBoolean("isloan")){
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单");
            }else {
                // 查询是否是免审用户
                if ("er_tripreqbill".equalsIgnoreCase(entityNumber) && "audit".equalsIgnoreCase(operateKey)){
                    // Relies on applier being loaded by onPreparePropertys; an empty applier makes
                    // getPkValue throw.
                    DynamicObject userObject = dynamicObject.getDynamicObject("applier");
                    Long userId = (Long)userObject.getPkValue();
                    Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(userId,"1");
                    if (isNoApprova){
                        continue;
                    }
                }
                // The entity name is fixed to er_tripreqbill whatever entityNumber holds, which
                // matches because only the trip request branch calls this helper.
                TripCommonUtil.pushReqbillToMQ("er_tripreqbill",(Long)dynamicObject.getPkValue(),operateKey,approveType,syncStatus);
            }
        }
    }

    /**
     * 用车申请单提交或审核同步给商旅
     */
    private void handleDailyVehicleBillSync(AfterOperationArgs e,String syncStatus, String operateKey){
        for (DynamicObject dynamicObject: e.getDataEntities()){
            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill",(Long)dynamicObject.getPkValue(),operateKey,syncStatus);
        }
    }


    /**
     * Pushes each reimbursement bill through the request-bill queue method, always with
     * alreadyApproved and the operateKey field. Only the status code changes, 2 or 3 as passed by
     * the dispatcher.
     */
    private void handleReburseBillSync(AfterOperationArgs e,String syncStatus){
        for (DynamicObject dynamicObject: e.getDataEntities()){
            TripCommonUtil.pushReqbillToMQ("er_tripreimbursebill",(Long)dynamicObject.getPkValue(),operateKey,"alreadyApproved",syncStatus);
        }
    }
}
