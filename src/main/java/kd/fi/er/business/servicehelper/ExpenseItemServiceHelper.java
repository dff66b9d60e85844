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
}
