/*
 * Pushes a meal allowance application bill to the business travel message queue after it is
 * audited. `initialize` reads the bill entity's name from `billEntityType` and the operation's
 * "key" from `operateMeta`, stores them in two fields and logs them.
 * `afterExecuteOperationTransaction` reads those fields back, so `initialize` must run first. Only
 * when the entity is er_mealapplication_bill and the key equals
 * `MealApplicationBillInvokeEnum.AUDIT_OPERATE` is each bill's primary key sent to
 * `TripCommonUtil.pushMealApplicationBillToMQ` with sync status "1".
 */
package kd.fi.er.opplugin.mealapplicationbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.meituan.enums.MealApplicationBillInvokeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 餐补申请单审核后同步到商旅
 *
 */
public class SyncMealApplicationBillToTripOp extends AbstractOperationServicePlugIn {
    private static final Log logger =  LogFactory.getLog(SyncMealApplicationBillToTripOp.class);
    private String entityNumber;
    private String operateKey;

    @Override
    public void initialize(InitOperationArgs e){
        super.initialize(e);
        // Only a `BillEntityType` yields a name. For any other type `entityNumber` stays null, and
        // the later entity check then returns early.
        IDataEntityType entityType = billEntityType;

        BillEntityType mainType = null;
        if(entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }
        if(mainType != null) {
            entityNumber = mainType.getName();
        }
        Map<String,Object> opParameter = operateMeta;
        // `operateKey` is set only when the metadata has a non-null "key", and the cast expects
        // that value to be a String. Otherwise the key stays null and no audit push happens.
        if(opParameter != null && opParameter.get("key") != null) {
            operateKey = (String) opParameter.get("key");
        }

        logger.info("商旅集成,申请单同步,业务单据是:"+entityNumber+",业务操作是:"+operateKey);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //需要记录一下operateKey  后续使用
        String tmpOperateKey = this.operateKey;
        //需要记录一下entityNumber后续使用
        String tmpEntityNumber = this.entityNumber;
        //只有餐补申请单需要进行提交MQ
        if(!"er_mealapplication_bill".equals(tmpEntityNumber)) {
            // Any other entity number, including null, ends the method without pushing anything.
            return ;
        }
        //审核
        if(MealApplicationBillInvokeEnum.AUDIT_OPERATE.getValue().equals(tmpOperateKey)) {
            // Passes the fixed sync status "1". Every operation key other than the audit key
            // pushes nothing.
            pushMealApplicationBillToMQ(e,tmpOperateKey,"1");
        }
    }

    /**
     * 提交到MQ
     */
    private void pushMealApplicationBillToMQ(AfterOperationArgs e, String tmpOperateKey,String syncStatus) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject:dataEntities) {
            // Each bill is pushed in its own call, in array order. The cast expects the primary
            // key to be a `Long`.
            TripCommonUtil.pushMealApplicationBillToMQ("er_mealapplication_bill", (Long) dynamicObject.getPkValue(),tmpOperateKey,syncStatus);
        }
    }
}
