/*
 * Chooses which side of the invoice-expense link a relation is grouped by.
 */
package kd.fi.er.common.invoice.model;

/**
 * 发票与费用明细关联的主视角
 */
public enum RelationMainView {
    VIEW_INVOICE
}
