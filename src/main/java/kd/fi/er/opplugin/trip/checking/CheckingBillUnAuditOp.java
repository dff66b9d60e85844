/*
 * Reverses the audit of checking bills and undoes their invoice links. It loads the invoice fields
 * it needs, adds the unaudit validator, and clears hasinvoice on each valid bill before the
 * transaction. At the end of the transaction, updatAllCheckingBillStatus runs first. It goes from
 * the bills to their invoices through er_invoicesettle_rel, resets every settle record that shares
 * those invoices, and then deletes the invoices and their relation rows. After that, the bills and
 * their matching er_allcheckingbill rows get billstatus "A", and the header status update runs for
 * the bill numbers.
 */
package kd.fi.er.opplugin.trip.checking;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CheckingBillServiceHelper;
import kd.fi.er.validator.trip.checking.CheckingBillUnAuditValidator;

/**
 * @Description 对账单反审核
 **/

public class CheckingBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * checkingbillnum is read in endOperationTransaction and hasinvoice is written before the
     * transaction, so both must be loaded here along with totaltax.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys()
                .add("hasinvoice");
        e.getFieldKeys()
                .add("totaltax");
        e.getFieldKeys()
                .add("checkingbillnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new CheckingBillUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only entities that passed validation get hasinvoice "0"; rejected bills keep their
        // value.
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            validExtDataEntity.setValue("hasinvoice", "0");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The invoice cleanup runs before the status loop below and works from the same primary
        // keys.
        updatAllCheckingBillStatus(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Both sets are sized to the entity count, and duplicate numbers or ids collapse.
        Set<String> checkingbillnumList = new HashSet<>(dataEntities.length);
        Set<String> checkingBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus", "A");
            String checkingbillnum = dataEntity.getString("checkingbillnum");
            checkingbillnumList.add(checkingbillnum);
            // Ids are stored as strings for the checkingid filter on er_allcheckingbill.
            checkingBillIds.add(String.valueOf(dataEntity.getPkValue()));
        }

        // The result is keyed by primary key, so only the values are updated and saved.
        Map<Object, DynamicObject> checkings = BusinessDataServiceHelper.loadFromCache("er_allcheckingbill", "id,billstatus,checkingid", new QFilter[]{new QFilter("checkingid", QCP.in, checkingBillIds)});
        if (null != checkings) {
            for (DynamicObject value : checkings.values()) {
                value.set("billstatus", "A");
            }
            SaveServiceHelper.save(checkings.values().toArray(new DynamicObject[0]));
        }
        // The header update receives bill numbers rather than ids, and it runs after the
        // er_allcheckingbill rows are saved.
        CheckingBillServiceHelper.updatCheckingHeaderBillStatusList(checkingbillnumList);
    }

    /**
     * Invoices in status "1" or "5" are the only ones removed. For example, bill 10 is linked to
     * invoice 100 (status 1) and invoice 101 (status 3), and invoice 100 is also linked to bill
     * 11. Then settle records 10 and 11 get hasinvoice "0" and totaltax 0, invoice 100 and its two
     * relation rows are deleted, and invoice 101 stays.
     */
    private void updatAllCheckingBillStatus(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> checkingBillIdSet = Sets.newHashSetWithExpectedSize(32);
        String entryname = "";
        for (DynamicObject dataEntity : dataEntities) {
            // The cast assumes Long primary keys, so any other key type fails here.
            Long checkingBillId = (Long) dataEntity.getPkValue();
            checkingBillIdSet.add(checkingBillId);
            // Only the last entity's type name survives the loop, and it selects the DAO used for
            // the settle records below.
            entryname = dataEntity.getDataEntityType().getName();
        }

        ORM orm = ORM.create();
        WithDistinctable withDistinctable = WithDistinctable.get();
        DataSet er_invoicesettle_rel1 = orm.queryDataSet("updatAllCheckingBillStatus-er_invoicesettle_rel1", "er_invoicesettle_rel", "invoiceid", new QFilter[]{new QFilter("settleid", "in", checkingBillIdSet)}, "", -1, withDistinctable);
        Set<Long> invoiceidSet = Sets.newHashSetWithExpectedSize(32);
        if (null != er_invoicesettle_rel1) {
            while (er_invoicesettle_rel1.hasNext()) {
                Row next = er_invoicesettle_rel1.next();
                Long invoiceid = next.getLong("invoiceid");
                invoiceidSet.add(invoiceid);
            }
        }

        Set<Long> invoiceids = Sets.newHashSetWithExpectedSize(32);
        QFilter qFilter = new QFilter("id", "in", invoiceidSet);
        qFilter.and(new QFilter("invoicestatus", QCP.in, new String[]{"1", "5"}));
        DataSet er_invoiceorderbill = orm.queryDataSet("updatAllCheckingBillStatus-er_invoiceorderbill", "er_invoiceorderbill", "id", new QFilter[]{qFilter}, "", -1, withDistinctable);
        if (null != er_invoiceorderbill) {
            while (er_invoiceorderbill.hasNext()) {
                Row next = er_invoiceorderbill.next();
                Long id = next.getLong("id");
                invoiceids.add(id);
            }
        }

        // This reverse lookup can reach settle records outside the current operation that share an
        // invoice with it.
        DataSet er_invoicesettle_rel2 = orm.queryDataSet("updatAllCheckingBillStatus-er_invoicesettle_rel2", "er_invoicesettle_rel", "settleid", new QFilter[]{new QFilter("invoiceid", "in", invoiceids)}, "", -1, withDistinctable);
        Set<Long> settleidSet = Sets.newHashSetWithExpectedSize(32);
        if (null != er_invoicesettle_rel2) {
            while (er_invoicesettle_rel2.hasNext()) {
                Row next = er_invoicesettle_rel2.next();
                Long id = next.getLong("settleid");
                settleidSet.add(id);
            }
        }

        IErDao settlesDao = ErDaoFactory.getInstance(entryname);
        DynamicObject[] settleDyns = settlesDao.query("id,hasinvoice,totaltax", new QFilter("id", "in", settleidSet));
        if (settleDyns != null) {
            for (DynamicObject settleDyn : settleDyns) {
                settleDyn.set("hasinvoice", "0");
                settleDyn.set("totaltax", BigDecimal.ZERO);
            }
            // Save is skipped when no settle record matched.
            if (settleDyns.length > 0) {
                settlesDao.save(settleDyns);
            }
        }

        QFilter qFilter2 = new QFilter("id", "in", invoiceids);
        // Invoices are deleted before the relation rows. Both deletions use the invoiceids set
        // collected earlier, so the order does not change which rows are hit.
        DeleteServiceHelper.delete("er_invoiceorderbill", new QFilter[]{qFilter2});
        QFilter qFilter3 = new QFilter("invoiceid", "in", invoiceids);
        DeleteServiceHelper.delete("er_invoicesettle_rel", new QFilter[]{qFilter3});
    }

}
