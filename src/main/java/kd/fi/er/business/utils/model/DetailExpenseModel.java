package kd.fi.er.business.utils.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一行费用明细：行本身、行号及其父行行号（无父行时为 -1）
 */
public class DetailExpenseModel {

    private final DynamicObject dynamicObject;
    private final int rowIndex;
    private final int parentIndex;

    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }
}
