package kd.fi.er.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反写上游单据
 */
public class ReverseBillServiceHelper {

    /**
     * 差旅报销单反写出差申请单：报销单行程（tripentrysourceid）所引的申请单行程，提交时置为报销中（B），
     * 撤销提交时还原为审核通过（E）；其他操作不改行程状态
     */
    public static void writeTripreqbillFromTripreimbursebill(DynamicObject reimBill, boolean isAudit, boolean isSubmit,
            boolean isUnSubmit, boolean isUnAudit) {
        if (!isSubmit && !isUnSubmit) {
            return;
        }
        Set<Object> sourceRowIds = reimBill.getDynamicObjectCollection("tripentry").stream()
                .map(row -> row.get("tripentrysourceid")).filter(id -> id != null).collect(Collectors.toSet());
        if (sourceRowIds.isEmpty()) {
            return;
        }
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "tripentry",
                new QFilter[]{new QFilter("tripentry.id", "in", sourceRowIds)});
        for (DynamicObject reqBill : reqBills) {
            for (DynamicObject row : reqBill.getDynamicObjectCollection("tripentry")) {
                if (sourceRowIds.stream().anyMatch(id -> QFilter.same(id, row.getPkValue()))) {
                    row.set("tripentrystatus", isSubmit ? "B" : "E");
                }
            }
        }
        SaveServiceHelper.save(reqBills);
    }
}
