/*
 * After a delete transaction ends, removes the matching rows in er_allorderbill for the deleted
 * orders. Each deleted entity is matched by its type name as orderformid and its primary key as
 * orderid. The found ids are gathered across all entities, and a single DeleteServiceHelper call
 * removes them.
 */
package kd.fi.er.opplugin.trip.order;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OrderBillDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(OrderBillDeleteOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        deleteOrderBill(e);
    }

    private void deleteOrderBill(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        ORM orm = ORM.create();
        List<Long> orderBillIds = new ArrayList<>();

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            String formId = dynamicObjectType.getName();
            String orderBillId = dataEntity.getPkValue().toString();
            logger.info("order formId:" + formId + " orderBillId:" + orderBillId);

            QFilter qFilter = new QFilter("orderformid", "=", formId);
            qFilter = qFilter.and(new QFilter("orderid", "=", orderBillId));
            // Only the id column is read, sorted by id; several rows can match one order and every
            // one of them is collected for deletion.
            DynamicObjectCollection orderBills = QueryServiceHelper.query("er.orderbill","er_allorderbill","id",new QFilter[]{qFilter},"id");
            for (DynamicObject orderBill : orderBills) {
                long allOrderId = orderBill.getLong("id");
                logger.info("delete allOrderId:" + allOrderId);
                orderBillIds.add(allOrderId);
            }
        }

        // When nothing matched across the whole batch, no delete call is made.
        if(orderBillIds.size() > 0) {
            DeleteServiceHelper.delete(orm.getDataEntityType("er_allorderbill"), orderBillIds.toArray());
        }

    }
}
