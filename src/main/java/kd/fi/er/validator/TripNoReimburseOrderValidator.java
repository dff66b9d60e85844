/*
 * Adds a warning message when travel request bills linked to a reimbursement bill produce warning
 * text about orders. validate collects request bill ids from two places, the bill's BOTP source
 * bills of type er_tripreqbill and request bills whose numbers appear in the writeoffapply
 * entries, and passes them to TripNotReimbursedOrderUtil. It uses addMessage rather than
 * addErrorMessage.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;

/**
 * TripNoReimburseOrderValidator 出差申请单是否报销完成校验器
 *
 **/
public class TripNoReimburseOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            //通过报销单反查申请单
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill", new Long[]{Long.parseLong(dynamicObject.getPkValue().toString())});
            // A bill with no source bills is skipped here, before the writeoffapply lookup, so
            // write-off entries alone never lead to a warning.
            if (sourceBillMap == null || sourceBillMap.isEmpty()) {
                continue;
            }
            Set<Long> reqBillIds = new HashSet();
            if (null != sourceBillMap.get("er_tripreqbill")) {
                reqBillIds.addAll(sourceBillMap.get("er_tripreqbill"));
            }
            DynamicObjectCollection writeoffapplys = dynamicObject.getDynamicObjectCollection("writeoffapply");
            if (null != writeoffapplys) {
                // Bill numbers from every write-off row are matched with an in filter against
                // er_tripreqbill.
                List<String> nos = writeoffapplys.stream().map(w -> w.getString("applybillno")).collect(Collectors.toList());
                //根据申请单编号查询
                QFilter qFilter = new QFilter("billno", "in", nos);
                DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{qFilter});
                if (null != bills) {
                    reqBillIds.addAll(bills.stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
                }
            }
            if (reqBillIds == null || reqBillIds.isEmpty()) {
                continue;
            }
            // The set removes ids found by both lookups before the list is passed on.
            String orderWarningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(new ArrayList(reqBillIds));

            // Null or empty warning text adds nothing.
            if (null == orderWarningStr || orderWarningStr.isEmpty()) {
                continue;
            }
            this.addMessage(dataEntity, ResManager.loadKDString(orderWarningStr, "TripNoReimburseOrderValidator_01", "TripNoReimburseOrderValidator_0", new Object[0]));
        }
    }
}
