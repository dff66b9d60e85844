/*
 * Deletes the er_allcheckingbill summary rows that mirror the checking bills being deleted. A
 * validator first rejects any bill whose billstatus is "C". After the transaction, each remaining
 * bill's form id (its entity type name) and primary key are matched against checkingformid and
 * checkingid. All matching summary ids are collected and deleted in one call.
 */
package kd.fi.er.opplugin.trip.checking;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除对账单据时，同步删除对应的汇总对账单据
 */
public class CheckingBillDeleteOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billstatus must be loaded so the validator can read it.
        e.getFieldKeys().add("billstatus");
    }
    private static final Log logger = LogFactory.getLog(CheckingBillDeleteOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only bills whose status is exactly "C" are rejected; a null or any other status passes.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                for(ExtendedDataEntity billEntity : billEntitys){
                    DynamicObject bill = billEntity.getDataEntity();
                    if(bill.get("billstatus")!=null && "C".equals(bill.getString("billstatus"))){
                        this.addErrorMessage(billEntity, ResManager.loadKDString("数据已审核，不能删除。", "EM-E-537400", "fi-er-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        deleteCheckingBill(e);
    }

    /**
     * 删除对应的综合对账单据信息
     * @param e
     */
    private void deleteCheckingBill(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        ORM orm = ORM.create();

        List<Long> checkingBillIds = new ArrayList<>();
        for(DynamicObject dataEntity : dataEntities) {
            // The entity type name serves as the form id, which is the same value
            // CheckingBillSaveOp writes into checkingformid.
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            String formId = dynamicObjectType.getName();
            String checkingBillId = String.valueOf(dataEntity.getPkValue());
            logger.info("checking formid:" + formId + " checkingBillId:" + checkingBillId);
            QFilter qFilter = new QFilter("checkingformid", "=", formId);
            qFilter = qFilter.and(new QFilter("checkingid","=", checkingBillId));
            // One query runs per deleted bill. A bill can match several summary rows, and each
            // match is collected.
            DynamicObjectCollection checkingBills = QueryServiceHelper.query("er.checkingbill", "er_allcheckingbill", "id", new QFilter[]{qFilter}, "id");
            for(DynamicObject checkingBill : checkingBills){
                long allCheckingId = checkingBill.getLong("id");
                logger.info("delete allCheckingId:" + allCheckingId);
                checkingBillIds.add(allCheckingId);
            }
        }

        // The delete call is skipped when no summary rows matched.
        if (checkingBillIds.size() > 0) {
            DeleteServiceHelper.delete(orm.getDataEntityType("er_allcheckingbill"), checkingBillIds.toArray());
        }
    }
}
