/*
 * Decides which expense items (er_expenseitemedit) may be used by loading items with their
 * department or bill-type restriction rows. An item is kept when its rows are empty or one of them
 * matches. getAllEnableExpItemNoLeaf looks only at enabled items and returns the ids directly. The
 * two filter methods scan items without an enable filter and wrap the ids in an id-in QFilter for
 * later queries.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/** 费用项目服务。 */
public class ExpenseItemServiceHelper {

    /** 费用明细行的费用承担部门可用的已启用费用项目（含非末级）：未指定适用部门的项目各部门都可用。 */
    public static List<Long> getAllEnableExpItemNoLeaf(DynamicObject row) {
        // When the row has no cost department, this id is null. The match lambda then never
        // succeeds, so only items with no department rows qualify.
        Long costDept = ErCommonUtils.getPk(row.get("entrycostdept"));
        List<Long> items = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("er_expenseitemedit", "id,deptentry", new QFilter("enable", "=", true).toArray())) {
            DynamicObjectCollection depts = item.getDynamicObjectCollection("deptentry");
            if (depts.isEmpty() || depts.stream().anyMatch(d -> costDept != null && costDept.equals(ErCommonUtils.getPk(d.get("dept"))))) {
                items.add(ErCommonUtils.getPk(item));
            }
        }
        return items;
    }

    /** 可用于该单据的费用项目：未指定适用单据（billentry 的 billtype）的项目各单据都可用。 */
    public static QFilter getRelBillFilter(String entity) {
        List<Long> items = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("er_expenseitemedit", "id,billentry", null)) {
            DynamicObjectCollection bills = item.getDynamicObjectCollection("billentry");
            // Items with no billentry rows are always kept. An entity with no matching items gives
            // an empty in-list.
            if (bills.isEmpty() || bills.stream().anyMatch(b -> entity.equals(b.getString("billtype")))) {
                items.add(ErCommonUtils.getPk(item));
            }
        }
        return new QFilter("id", "in", items);
    }

    /** 该部门可用的费用项目：未指定适用部门（deptentry）的项目各部门都可用。 */
    public static QFilter getRelDeptFilter(Long deptId) {
        List<Long> items = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("er_expenseitemedit", "id,deptentry", null)) {
            DynamicObjectCollection depts = item.getDynamicObjectCollection("deptentry");
            // deptId must not be null here. Unlike getAllEnableExpItemNoLeaf there is no null
            // guard, so deptId.equals runs as soon as an item has department rows.
            if (depts.isEmpty() || depts.stream().anyMatch(d -> deptId.equals(ErCommonUtils.getPk(d.get("dept"))))) {
                items.add(ErCommonUtils.getPk(item));
            }
        }
        return new QFilter("id", "in", items);
    }
}
