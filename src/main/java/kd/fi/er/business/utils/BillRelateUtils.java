/*
 * Builds a multi-select base-data value as a new collection bound to the parent object. It first
 * copies the items referenced by existing rows, then appends the extra ones.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据关联数据
 */
public class BillRelateUtils {

    /** 多选基础资料的值：原有行之后加上给出的资料，每行以 fbasedataid 引用 */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject obj, DynamicObjectCollection rows,
            String propName, DynamicObject... values) {
        // childType gives the row type of the named field, and obj becomes the collection's
        // parent.
        DynamicObjectCollection result = new DynamicObjectCollection(obj.getDynamicObjectType().childType(propName), obj);
        if (rows != null) {
            for (DynamicObject row : rows) {
                add(result, row.getDynamicObject("fbasedataid"));
            }
        }
        // Duplicates are kept: an item already in rows is added a second time.
        for (DynamicObject value : values) {
            add(result, value);
        }
        return result;
    }

    private static void add(DynamicObjectCollection result, DynamicObject value) {
        DynamicObject row = result.addNew();
        row.set("fbasedataid", value);
    }
}
