/*
 * After a save transaction ends, copies each saved order into er_allorderbill. An existing row is
 * found by orderformid and ordernum and loaded for update; otherwise a new row is created. The row
 * then gets the order's type name, its key and every same-named field except id. All rows are
 * saved together in one SaveServiceHelper call.
 */
package kd.fi.er.opplugin.trip.order;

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

public class OrderBillSaveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OrderBillSaveOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        saveOrderBill(e);
    }

    private void saveOrderBill(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> orderBills = Lists.newArrayListWithExpectedSize(32);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            String formID = dynamicObjectType.getName();

            Long orderId = (Long) dataEntity.getPkValue();
            String orderNum = dataEntity.getString("ordernum");
            // The lookup keys on ordernum, not the order key, so re-saving with the same number
            // updates the existing row while a changed number finds nothing and creates a new row;
            // queryOne returns null when nothing matches.
            String queryOrderStr = "orderformid=? and ordernum=?";
            Object[] paramObj = new Object[]{formID, orderNum};
            QFilter qFilter = QFilter.of(queryOrderStr, paramObj);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allorderbill", "id", new QFilter[]{qFilter});
            DynamicObject orderBill;
            if (dynamicObject != null) {
                orderBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "er_allorderbill");
            } else {
                orderBill = BusinessDataServiceHelper.newDynamicObject("er_allorderbill");
            }
            orderBill.set("orderformid", formID);
            orderBill.set("orderid", orderId);

            logger.info("checking formId:" + formID + " orderNum" + orderNum);
            // 相同字段赋值（跳过ID）
            DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
            DataEntityPropertyCollection allOrderProperties = orderBill.getDynamicObjectType().getProperties();
            // Only properties present in both types are copied, by name; because this runs after
            // orderformid and orderid are set, a source property with either name would overwrite
            // them.
            for (IDataEntityProperty orderProperty : orderProperties
            ) {
                String orderPropName = orderProperty.getName();
                if (!"id".equals(orderPropName) && allOrderProperties.get(orderPropName) != null) {
                    orderBill.set(orderPropName, dataEntity.get(orderPropName));
                }
            }
            orderBills.add(orderBill);
        }
        // An empty batch makes no save call.
        if(orderBills.size() > 0){
            SaveServiceHelper.save(orderBills.toArray(new DynamicObject[orderBills.size()]));
        }
    }
}
