/*
 * Immutable holder that pairs an expense detail row with its row index and the index of its parent
 * row, all fixed at construction.
 */
package kd.fi.er.business.utils.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用明细行及其位置（行号、上级行号）
 */
public class DetailExpenseModel {

    private final DynamicObject dynamicObject;
    private final int rowIndex;
    /**
     * Index of the row this detail row sits under; the class itself puts no range check on it.
     */
    private final int parentIndex;

    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
