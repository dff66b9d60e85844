package kd.fi.er.business.utils.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用明细行：行对象、行号与上级行号（无上级为 -1）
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
