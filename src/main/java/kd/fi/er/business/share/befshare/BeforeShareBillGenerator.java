/*
 * Creates one expense-share bill for each qualifying bill of the entity given to the constructor.
 * For each loaded bill it copies the share rule and detail rows into a new er_expensesharebill,
 * with way A. It links the new bill back to its source through billhead_lk and marks the source
 * autogenshare so later runs skip it. New share bills are saved before the updated sources.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 前分摊单生成：为启用前分摊且尚未生成分摊单的报销单生成分摊单（分摊方式 A），并标记源单。 */
public class BeforeShareBillGenerator {

    private final String entity;

    public BeforeShareBillGenerator(String entity) {
        this.entity = entity;
    }

    public void genBeforeShareBill(Set<Object> billIds) {
        List<DynamicObject> saved = new ArrayList<>();
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entity))) {
            // autogenshare means a share bill already exists for this source, which keeps repeated
            // calls from creating duplicates.
            if (!bill.getBoolean("isbeforeshare") || bill.getBoolean("autogenshare")) {
                continue;
            }
            DynamicObject shareBill = BusinessDataServiceHelper.newDynamicObject("er_expensesharebill");
            shareBill.set("shareway", "A");
            shareBill.set("sharerule", bill.get("sharerule"));
            DynamicObject link = shareBill.getDynamicObjectCollection("billhead_lk").addNew();
            link.set("billhead_lk_sbillid", bill.getPkValue());
            // The link row holds the source id plus the table id of the source entity.
            link.set("billhead_lk_stableid", new TableDefine(entity).getTableId());
            for (DynamicObject row : bill.getDynamicObjectCollection("sharedetailentry")) {
                DynamicObject shareRow = shareBill.getDynamicObjectCollection("sharedetailentry").addNew();
                row.values().forEach((name, value) -> {
                    // The row id is not copied, so the new row does not take the source row's id.
                    if (!"id".equals(name)) {
                        shareRow.set(name, value);
                    }
                });
            }
            bill.set("autogenshare", true);
            saved.add(shareBill);
            sources.add(bill);
        }
        // The two saves are separate calls. If the second one fails, the share bills stay saved
        // while their sources remain unmarked.
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(sources.toArray(new DynamicObject[0]));
    }
}
