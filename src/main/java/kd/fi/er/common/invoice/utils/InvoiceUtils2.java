/*
 * Groups a bill's invoice-to-expense links by invoice entry id, reading both link entries of the
 * bill into InvoiceRelation objects.
 */
package kd.fi.er.common.invoice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;

/**
 * 单据上发票与费用明细的关联
 */
public class InvoiceUtils2 {

    /** 按发票分录内码归集其关联的费用明细内码（invoiceandexpense 与 invoiceitementry 两种关联） */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject bill, RelationMainView view) {
        Map<Long, InvoiceRelation> group = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceandexpense")) {
            group.computeIfAbsent(row.getLong("invoiceentryid"), id -> new InvoiceRelation()).getOtherViewIds().add(row.getLong("expenseentryid"));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceitementry")) {
            // Both loops share the map, so an invoice id found in either entry gets one relation;
            // e.g. (10,1),(10,2) then (10,2) gives 10 → {1, 2}.
            group.computeIfAbsent(row.getLong("invoiceheadentryid"), id -> new InvoiceRelation()).getOtherViewIds().add(row.getLong("itementryid"));
        }
        return group;
    }
}
