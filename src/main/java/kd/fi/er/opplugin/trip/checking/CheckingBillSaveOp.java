/*
 * Creates or updates one er_allcheckingbill summary row for each saved checking bill. An existing
 * row is found by the bill's form id (its entity type name) together with its ordernum; if none
 * exists, a new row is created. Every same-named property except id is copied across, along with
 * checkingformid and checkingid. The company is then taken from the er_tripreqbill whose billno
 * equals the bill's oabillnum. All summary rows are saved together at the end.
 */
package kd.fi.er.opplugin.trip.checking;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存对账单据时，同步新增或更新汇总对账单据
 */
public class CheckingBillSaveOp  extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CheckingBillSaveOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        saveAllCheckingBill(e);
    }

    /**
     * 将各个对账单据加入汇总对账
     * @param e
     */
    private void saveAllCheckingBill(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> checkingBills = Lists.newArrayListWithExpectedSize(8);
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            String formID = dynamicObjectType.getName();
            Object checkingBillId = dataEntity.getPkValue();
            String orderNum = dataEntity.getString("ordernum");
            DynamicObject checkingBill = null;
            // The lookup uses form id plus ordernum, not the bill id, so saving a different bill
            // of the same form with the same ordernum updates the same summary row.
            String queryCheckingStr = "checkingformid=? and ordernum=?";
            Object[] paramObj = {formID, orderNum};
            QFilter qFilter = QFilter.of(queryCheckingStr, paramObj);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allcheckingbill",
                    "id", new QFilter[]{qFilter});
            if(dynamicObject != null){
                // The found row is fully loaded so that an update keeps any properties this copy
                // does not touch.
                DynamicObject allCheckingBill = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"),
                        "er_allcheckingbill");
                checkingBill = allCheckingBill;
            }else{
                checkingBill = BusinessDataServiceHelper.newDynamicObject("er_allcheckingbill");
            }
            // These two fields let the delete and audit plugins locate this row later from the
            // checking bill.
            checkingBill.set("checkingformid", formID);
            checkingBill.set("checkingid", checkingBillId);

            logger.info("checking formId:" + formID + " checkingOrdernum:" + orderNum);
            DataEntityPropertyCollection checkingProperties = dynamicObjectType.getProperties();
            DataEntityPropertyCollection allCheckingProperties = checkingBill.getDynamicObjectType().getProperties();
            for (IDataEntityProperty checkingProperty : checkingProperties) {
                String checkingPropName = checkingProperty.getName();
                // id is skipped so a loaded summary row keeps its own primary key instead of
                // taking the checking bill's.
                if ("id".equals(checkingPropName)) {
                    continue;
                }
                // Only properties that the summary type also defines are copied, and each is
                // copied by name with its value unchanged.
                if (allCheckingProperties.get(checkingPropName) != null){
                    checkingBill.set(checkingPropName, dataEntity.get(checkingPropName));
                }
            }

            //查询行程申请单
            String oabillnum = dataEntity.getString("oabillnum");
            QFilter uFilter = new QFilter("billno", "=", oabillnum);
            DynamicObject reqbillInfo = QueryServiceHelper.queryOne("er_tripreqbill", "id,company",
                    new QFilter[]{uFilter});
            // If no request bill matches, company keeps whatever value the property copy above
            // assigned.
            if(null != reqbillInfo){
                Long company = reqbillInfo.getLong("company");
                checkingBill.set("company", company);
            }

            checkingBills.add(checkingBill);
        }
        // An empty selection results in no save call.
        if(checkingBills.size() > 0){
            SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[checkingBills.size()]));
        }
    }
}
