/*
 * Reverts the most recent itinerary change on each selected trip request bill and then resubmits
 * the bills for audit. The validator admits only bills whose status is A or D. Inside the
 * transaction, each bill has its latest change-history rows (those sharing the maximum changetime)
 * written back over its tripentry rows. Those history rows are then removed, the status is set to
 * "B" and the head amounts are re-summed. All bills are saved together before the "audit"
 * operation is run on er_tripreqbill for their ids, and any audit failure is thrown as a
 * KDException carrying the collected messages.
 */
package kd.fi.er.opplugin.trip.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

public class TripEntryInfoRevokeOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the properties listed here are loaded onto the data entities, so every field that
        // the revoke, the amount recalculation or the validator reads or writes must be added.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("isloan");
        fieldKeys.add("reimbursetime");
        fieldKeys.add("billstatus");

        //行程变更字段
        fieldKeys.add("ischange");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcentrydata");
        fieldKeys.add("srcentrydata_tag");
        fieldKeys.add("changetime");
        fieldKeys.add("changer");
        fieldKeys.add("rstartdate");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("rfirstto");

        //行程金额
        fieldKeys.add("amount");
        fieldKeys.add("approveamount");
        fieldKeys.add("notpayamount");
        fieldKeys.add("encashamount");
        fieldKeys.add("loanamount");
        fieldKeys.add("accountentry");

        // Each mapping entry pairs a history-row property (key) with a current-row property
        // (value). Both sides are loaded because swap reads the keys from history rows and writes
        // the values onto tripentry rows.
        Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            fieldKeys.add(entry.getKey());
            fieldKeys.add(entry.getValue());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TripEntryInfoRevokeValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // An empty selection skips both the save and the audit call.
        if (bills.length <= 0) {
            return;
        }

        for (DynamicObject bill : bills) {
            // doRevoke only reads element 0, so each bill is passed in its own one-element array.
            doRevoke(new DynamicObject[]{bill});
        }
        // The restored entries are saved before the audit runs, so the audit operation works on
        // the reverted data.
        SaveServiceHelper.save(bills);

        // 重新审批工作流
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        // The "WF" variable is passed as the string "true" to the audit operation. The audit is
        // run once for all bill ids together.
        OperateOption op = OperateOption.create();
        op.setVariableValue("WF", String.valueOf(true));
        OperationResult res = OperationServiceHelper.executeOperate("audit", "er_tripreqbill", ids, op);
        if (!res.isSuccess()) {
            StringBuilder tips = buildErrorInfoBuilder(res);
            throw new KDException(
                String.format(ResManager.loadKDString("行程撤销失败：%1$s", "TripEntryInfoRevokeOP_0", "fi-er-opplugin"),
                    tips.toString()));
        }
    }

    private StringBuilder buildErrorInfoBuilder(OperationResult res) {
        // The result message is followed by each error message with no separator; message "x" with
        // errors "a" and "b" gives "xab".
        StringBuilder tips = new StringBuilder();
        if (null != res.getMessage()) {
            tips.append(res.getMessage());
        }
        if (null != res.getAllErrorInfo() && res.getAllErrorInfo().size() > 0) {
            List<OperateErrorInfo> list = res.getAllErrorInfo();
            list.stream().forEach(p -> tips.append(p.getMessage()));
        }
        return tips;
    }

    private void doRevoke(DynamicObject[] bills) {
        DynamicObject bill = bills[0];
        DynamicObjectCollection historyEntities = bill.getDynamicObjectCollection("tripchangehistoryentry");
        // A bill without history rows is left unchanged here but is still saved and audited by the
        // caller.
        if (historyEntities.size() == 0) {
            return;
        }

        // 找到最近的一次变更时间
        Date maxDate;
        // The collection is non-empty at this point, so max returns a value, and the else branch
        // falls back to the first row. The date is copied into a new Date for the comparison
        // below.
        Optional<DynamicObject> optional = historyEntities.stream().max(Comparator.comparing(e -> e.getDate("changetime")));
        if (optional.isPresent()) {
            maxDate = new Date(optional.get().getDate("changetime").getTime());
        } else {
            maxDate = new Date(historyEntities.get(0).getDate("changetime").getTime());
        }
        // 最大的一次，可能不止一行
        List<DynamicObject> upToDate = historyEntities.stream()
            .filter(v -> v.getDate("changetime").compareTo(maxDate) == 0).collect(Collectors.toList());

        // 用找到的数据替换原数据，找不到的删除，新数据加入到原基础资料里面
        DynamicObjectCollection currentEntities = bill.getDynamicObjectCollection("tripentry");
        compareAndSwapEntities(currentEntities, upToDate);
        // 然后删除这些历史数据
        historyEntities.removeAll(upToDate);

        // The change flag is cleared only when no older history remains; otherwise earlier changes
        // can still be revoked one at a time.
        if (historyEntities.size() == 0) {
            bill.set("ischange", false);
        }
        // 将状态修改成审批中，并重新计算总计金额
        bill.set("billstatus", "B");
        // The head totals are recomputed after the swap because they derive from the restored
        // tripentry rows.
        revokeHeadAmount(bill);
        // 处理冗余字段
        CommonServiceHelper.executeRedundancyField(bill);
    }

    /**
     * Sums tripamount into amount and tripaccappamount into both approveamount and encashamount.
     * For example, rows of 100/80 and 50/50 give amount 150 and approveamount = encashamount =
     * 130.
     */
    private void revokeHeadAmount(DynamicObject bill) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalAccAppAmount = BigDecimal.ZERO;

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < entries.size(); i++) {
            BigDecimal tripAmount = entries.get(i).getBigDecimal("tripamount");
            totalAmount = totalAmount.add(tripAmount);

            BigDecimal tripAccAppAmount = entries.get(i).getBigDecimal("tripaccappamount");
            totalAccAppAmount = totalAccAppAmount.add(tripAccAppAmount);
        }
        bill.set("amount", totalAmount);
        bill.set("approveamount", totalAccAppAmount);
        bill.set("encashamount", totalAccAppAmount);
    }

    /**
     * 以historyEntities为基准进行替换
     *
     * @param currentEntities
     * @param historyEntities
     */
    private void compareAndSwapEntities(DynamicObjectCollection currentEntities, List<DynamicObject> historyEntities) {
        // Keys the history rows by the id of the tripentry row each one replaced. Collectors.toMap
        // throws IllegalStateException if two rows share a srcentryid.
        Map<Long, DynamicObject> historyEntitiesMap = historyEntities.stream().collect(
            Collectors.toMap(v -> v.getLong("srcentryid"), v -> v)
        );
        List<DynamicObject> removeList = new ArrayList<>(currentEntities.size());
        int seq = 1;
        // A current row whose pk has a history row is overwritten in place. Removing that key from
        // the map leaves only history rows with no surviving entry. For example, with current ids
        // 11, 12 and 13 and srcentryids 12 and 14: row 12 gets seq 1, rows 11 and 13 are dropped,
        // and a new row built from 14 gets seq 2.
        for (DynamicObject entry : currentEntities) {
            Long entryId = (Long) entry.getPkValue();
            if (historyEntitiesMap.containsKey(entryId)) {
                swap(entry, historyEntitiesMap.remove(entryId), seq++);
            } else {
                removeList.add(entry);
            }
        }
        // Rows are removed after the loop so the collection is not modified while it is being
        // iterated.
        currentEntities.removeAll(removeList);

        // Leftover history rows become new entries in the map's iteration order, which is not
        // guaranteed to follow the history order. seq continues from the kept rows.
        for (Map.Entry<Long, DynamicObject> entry : historyEntitiesMap.entrySet()) {
            DynamicObject newRow = currentEntities.addNew();
            swap(newRow, entry.getValue(), seq++);
        }
    }


    /**
     * 从历史值里恢复到当前值
     *
     * @param targetEntry
     * @param item
     * @param seq
     */
    private void swap(DynamicObject targetEntry, DynamicObject item, int seq) {
        // item是历史值，targetEntry当前值，swap是把历史值恢复到当前值
        Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();

        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            String propKey = entry.getKey();
            String value = entry.getValue();
            // The history seq property is mapped onto the plain "seq" property so that the write
            // below assigns the new sequence number instead of the historical one.
            if ("tripchangehistoryentry.seq".equals(propKey)) {
                propKey = "seq";
                value = "seq";
            }

            // Collection-valued properties (multi-select base data) are rebuilt rather than
            // assigned. Every current element is removed, then one element is added per history
            // element, referencing the same base data id through fbasedataid_id.
            if(item.get(propKey) instanceof DynamicObjectCollection){
                DynamicObjectCollection curr = targetEntry.getDynamicObjectCollection(value);
                //删除
                for (int index = curr.size() - 1; index >= 0; index--) {
                    curr.remove(index);
                }
                //添加
                DynamicObjectCollection hisColl = item.getDynamicObjectCollection(propKey);
                for(DynamicObject d : hisColl){
                    Long hisBaseDataId = ErCommonUtils.getPk(d.getDynamicObject("fbasedataid"));
                    DynamicObject n = curr.addNew();
                    n.set("fbasedataid_id", hisBaseDataId);
                }

            }else{
                // Plain properties copy the history value, except seq, which takes the running
                // number supplied by compareAndSwapEntities.
                targetEntry.set(value, "seq".equals(value) ? seq : item.get(propKey));
            }

        }
    }


    /**
     * Adds an error for every bill whose billstatus is neither A nor D, so only those bills reach
     * the revoke.
     */
    private static class TripEntryInfoRevokeValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();
                if (!billObj.getString("billstatus").equals(ErBillStatusEnum.A.name()) && !billObj
                    .getString("billstatus").equals(ErBillStatusEnum.D.name())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。", "TripEntryInfoRevokeOP_1",
                        "fi-er-opplugin"));
                }
            }
        }
    }
}
