/*
 * On audit of individual checking bills, marks them and their matching er_allcheckingbill summary
 * rows with billstatus "C". Summary rows are found by checkingid against the audited bills'
 * primary keys. The checking bill numbers collected along the way are then passed to
 * CheckingBillServiceHelper to update header statuses.
 */
package kd.fi.er.opplugin.trip.checking;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CheckingBillServiceHelper;

/**
 * 新增一张所有对账单据的汇总单据-单据审核操作插件
 */
public class CheckingBillAuditOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("checkingbillnum");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Sets remove duplicates, so bills sharing a checkingbillnum cause a single header update.
        Set<String> checkingbillnumList = new HashSet<>(dataEntities.length);
        Set<String> checkingBillIds = new HashSet<>(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities){
            // The status is set on the entities in memory within the operation; only the summary
            // rows are saved explicitly below.
            dataEntity.set("billstatus", "C");
            String checkingbillnum = dataEntity.getString("checkingbillnum");
            Object checkingBillId = dataEntity.getPkValue();
            checkingBillIds.add(String.valueOf(checkingBillId));
            checkingbillnumList.add(checkingbillnum);
        }
        //单据状态为已审核
        Map<Object, DynamicObject> checkings = BusinessDataServiceHelper.loadFromCache("er_allcheckingbill",
                "id,billstatus,checkingid",new QFilter[]{new QFilter("checkingid", "in", checkingBillIds)});
        // The summary rows come back as a map, and all of its values are updated and saved
        // together.
        if(null != checkings){
            for(DynamicObject value : checkings.values()){
                value.set("billstatus", "C");
            }
            SaveServiceHelper.save(checkings.values().toArray(new DynamicObject[0]));
        }
        CheckingBillServiceHelper.updatCheckingHeaderBillStatusList(checkingbillnumList);
    }
}
