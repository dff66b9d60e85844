package kd.fi.er.opplugin.share;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExpenseShareBillDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * These fields must be loaded here, or the share way and link rows would be missing from the
     * bills read after the transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("shareway");
        fieldKeys.add("billhead_lk");
        fieldKeys.add("billhead_lk.billhead_lk_stableid");
        fieldKeys.add("billhead_lk.billhead_lk_sbillid");
        fieldKeys.add("billhead_lk.billhead_lk_sid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        handleDeleteBeforeShareBill(e);
    }

    /*
     *
     *  删除分摊单时，重置源单的自动生成分摊标记
     * */
    private void handleDeleteBeforeShareBill(AfterOperationArgs e) {
        String opKey = e.getOperationKey();
        // Any operation other than delete leaves the source bills as they are.
        if (!"delete".equals(opKey)) {
            return;
        }
        Map<String, Set<Object>> srcEntityName_sBillId = new HashMap<>();
        for (DynamicObject bill : e.getDataEntities()) {
            // Only share way A bills reset their source. Share bills with any other share way are
            // skipped.
            if ("A".equals(bill.getString("shareway"))) {
                DynamicObjectCollection billHeadLks = bill.getDynamicObjectCollection("billhead_lk");
                if (!billHeadLks.isEmpty()) {
                    // Only the first link row is used. Its source table id is turned into an
                    // entity number through the metadata cache.
                    DynamicObject billHeadLk = billHeadLks.get(0);
                    TableDefine tableDefine = EntityMetadataCache.loadTableDefine(billHeadLk.getLong("billhead_lk_stableid"));
                    String srcEntityNumber = tableDefine.getEntityNumber();
                    // Grouping by entity means one load and one save per source entity. The set
                    // drops the duplicate when several share bills point to the same source bill.
                    Set<Object> sBillIds = srcEntityName_sBillId.get(srcEntityNumber);
                    if (sBillIds == null) {
                        sBillIds = new HashSet<>();
                        srcEntityName_sBillId.put(srcEntityNumber, sBillIds);
                    }
                    sBillIds.add(billHeadLk.get("billhead_lk_sbillid"));
                }
            }
        }

        // 更新分摊标记
        for (Map.Entry<String, Set<Object>> mapEntry : srcEntityName_sBillId.entrySet()) {
            updateAutoGenShare(mapEntry.getKey(), mapEntry.getValue());
        }
    }

    /**
     * Every group reaching this method holds at least one id, because a group is only created
     * right before an id is added to it.
     */
    private void updateAutoGenShare(String srcEntityNumber, Set<Object> sBillIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntityNumber, "autogenshare",
                new QFilter("id", "in", sBillIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("autogenshare", false);
        }
        SaveServiceHelper.save(bills);
    }
}
