/*
 * Blocks unaudit of checking bills whose status is still A, or whose linked invoice orders do not
 * all have invoice status 1 or 5. Bills of type er_mealcheckingbill are never blocked. isAllNoPush
 * finds er_invoicesettle_rel rows whose settleid equals the bill's primary key, collects their
 * invoiceid values, and then reads invoicestatus from er_invoiceorderbill for those ids.
 */
package kd.fi.er.validator.trip.checking;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联开票订单的开票状态不全为“1”或“5”时不允许反审核校验
 */
public class CheckingBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object status = dynamicObject.get("billstatus");
            String entityName = dynamicObject.getDynamicObjectType().getName();
            // Because of the short-circuit in ||, a bill in status A skips the two queries in
            // isAllNoPush. The final && exempts the meal checking bill even when it is in status
            // A.
            if ((status.toString().equals("A") || !isAllNoPush(dynamicObject)) && !"er_mealcheckingbill".equals(entityName)){
                addErrorMessage(dataEntity, ResManager.loadKDString("只有开票状态为“未推送”或“开票失败”，且审核状态为“已审核”时，才能进行反审核操作。", "CheckingBillUnAuditValidator_0", "fi-er-opplugin"));
            }
        }
    }

    /**
     * Returns false at the first order whose status is neither 1 nor 5. For example, statuses 1
     * and 5 give true, while 1 then 3 gives false. When no relation rows or orders are found, the
     * method returns true.
     */
    private boolean isAllNoPush(DynamicObject dynamicObject) {
        // The cast requires the bill's primary key to be a Long.
        Long settleid = (Long) dynamicObject.getPkValue();
        QFilter qFilter = new QFilter("settleid", "=", settleid);
        DynamicObjectCollection invoiceSettleRel = QueryServiceHelper.query("er_invoicesettle_rel", "invoiceid", new QFilter[]{qFilter});
        List<Long> orderIds = new ArrayList<>();
        if (invoiceSettleRel != null){
            for (DynamicObject dyo : invoiceSettleRel) {
                orderIds.add(dyo.getLong("invoiceid"));
            }
        }
        QFilter qFilter1 = new QFilter("id", "in", orderIds);
        DynamicObjectCollection invoiceOrders = QueryServiceHelper.query("er_invoiceorderbill", "invoicestatus", new QFilter[]{qFilter1});
        if (invoiceOrders != null){
            for (DynamicObject invoiceOrder : invoiceOrders) {
                String invoicestatus = invoiceOrder.getString("invoicestatus");
                if (!(invoicestatus.equals("1") || invoicestatus.equals("5"))){
                    return false;
                }
            }
        }
        return true;
    }
}
