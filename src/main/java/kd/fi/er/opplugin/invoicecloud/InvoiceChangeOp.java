/*
 * On save, audit or submit, recomputes two header totals on each bill before the transaction is
 * written. invoiceoffsetamount becomes the sum of offsetamount over invoiceentry rows.
 * totaloffsetamount becomes the sum of deductibletax over expense rows, taken either from the
 * entryentity rows nested under each tripentry row or from expenseentryentity. onPreparePropertys
 * loads every field so these entries are present when beginOperationTransaction runs. Each total
 * is written only when the bill's entity type declares the fields involved, so one plugin can
 * serve bill types with different layouts.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.OperateUtils;

/**
 * description: 发票抵扣税额汇总插件
 *
 **/
public class InvoiceChangeOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(InvoiceChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field rather than a listed few, because which entries are read below depends
        // on the bill type.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The operation key is lowercased before the lookup, so "Submit" matches too; any other
        // operation leaves both totals unchanged.
        Set statusSet = Sets.newHashSet("save", "audit", "submit");
        if (statusSet.contains(opKey.toLowerCase())) {
            for (DynamicObject dataEntity : dataEntities) {
                IDataEntityType entityType = dataEntity.getDataEntityType();
                DataEntityPropertyCollection properties = entityType.getProperties();
                // Both properties must exist on the entity type; bills without an invoice entry
                // skip this block entirely.
                if (properties.get("invoiceentry") != null && properties.get("invoiceoffsetamount") != null) {
                    BigDecimal invoiceOffsetAmount = BigDecimal.ZERO;
                    DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    if (!invoiceEntry.isEmpty()) {
                        // reduce without an identity yields an Optional, so the isEmpty guard is
                        // what makes get() safe; an empty entry keeps zero. Example: rows of 3.00
                        // and 1.50 give 4.50.
                        invoiceOffsetAmount = invoiceEntry.stream().map(invoice -> invoice.getBigDecimal("offsetamount")).reduce(BigDecimal::add).get();
                    }
                    log.info("invoiceoffsetamount:" + invoiceOffsetAmount);
                    dataEntity.set("invoiceoffsetamount", invoiceOffsetAmount);
                }
                if (properties.get("totaloffsetamount") != null) {
                    BigDecimal totalOffsetAmount = BigDecimal.ZERO;
                    // When the type has tripentry, expenseentryentity is never consulted, even if
                    // the type has both.
                    if (properties.get("tripentry") != null) {
                        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
                        DynamicObjectType tripDynamicType = tripEntry.getDynamicObjectType();
                        // The nested entryentity is checked on the trip row type; without it
                        // totaloffsetamount is left unwritten rather than set to zero.
                        if (tripDynamicType.getProperty("entryentity") != null) {
                            // Flattens the expense rows of every trip into one list. Example: two
                            // trips with 2 and 1 rows give 3 rows to sum.
                            List<DynamicObject> allEntryEntity = tripEntry.stream().flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
                            if (!allEntryEntity.isEmpty()) {
                                totalOffsetAmount = allEntryEntity.stream().map(expenseEntity -> expenseEntity.getBigDecimal("deductibletax")).reduce(BigDecimal::add).get();
                            }
                            dataEntity.set("totaloffsetamount", totalOffsetAmount);
                        }
                    } else if (properties.get("expenseentryentity") != null) {
                        DynamicObjectCollection expenseEntryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                        if (!expenseEntryEntity.isEmpty()) {
                            totalOffsetAmount = expenseEntryEntity.stream().map(expenseEntity -> expenseEntity.getBigDecimal("deductibletax")).reduce(BigDecimal::add).get();
                        }
                        dataEntity.set("totaloffsetamount", totalOffsetAmount);
                    }
                    log.info("invoiceoffsetamount:" + totalOffsetAmount);
                }
            }
        }
    }
}
