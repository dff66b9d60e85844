/*
 * After the base delete work, deleting er_checkingpaybill bills unlinks them from the four hotel,
 * plane, train and vehicle checking bill types by clearing paybillnum and resetting paybillid to 0
 * on every checking bill that pointed at a deleted pay bill.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillDeletePlugin;

public class DeletePlugin extends BillDeletePlugin {

    @Override
    protected String getInvocieOrgName() {
        return "company";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Skipped for other operations, for an empty batch and for other bill entity types that
        // share this plugin.
        if ("delete".equals(e.getOperationKey())
                && e.getDataEntities() != null
                && e.getDataEntities().length > 0
                && "er_checkingpaybill".equals(this.billEntityType.getName())) {
            // Primary keys of the deleted bills, matched against paybillid on each checking bill
            // type.
            List<Object> ids = Arrays.stream(e.getDataEntities()).map(m -> m.getPkValue()).collect(Collectors.toList());
            for (String billtype : Arrays.asList("er_hotelcheckingbill", "er_planecheckingbill", "er_traincheckingbill", "er_vehiclecheckingbill")) {
                IErDao CheckingBillDao = ErDaoFactory.getInstance(billtype);
                QFilter filter = new QFilter("paybillid", "in", ids);
                // paybillnum is cleared first because both updates share a filter on paybillid;
                // resetting paybillid first would leave the second update matching nothing.
                CheckingBillDao.update("paybillnum", "", filter);
                CheckingBillDao.update("paybillid", 0, filter);
            }
        }


    }
}
