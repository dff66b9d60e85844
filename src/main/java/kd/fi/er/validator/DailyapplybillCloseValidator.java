/*
 * Blocks closing a bill while any of its direct downstream bills is still in an unfinished status.
 * Downstream targets come from the BOTP tracker in two ways. The direct target rows supply the
 * bill ids, and the grouped target map supplies the entity type for each id set. Each query is
 * therefore limited to ids that are both of that type and direct targets. The unfinished statuses
 * for each target type come first from the "extbillfromstatus" config, then from contract-specific
 * defaults, then from a general default.
 */
package kd.fi.er.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 关闭校验
 *
 */
public class DailyapplybillCloseValidator extends AbstractValidator {

    /**
     * Default unfinished statuses for downstream bills.
     */
    private static String[] outStandingState = {"A", "B", "C", "D"};
    /**
     * Wider set used when a contract bill's non-contract downstream bills are checked.
     */
    private static String[] contraOutStandingState = {"A", "B", "C", "D", "E", "F"};

    @Override
    public void validate() {
        String[] extbillfromstatus = null;
        HashMap<String, String[]> nameToState = new HashMap<>();
        // Read once per validate call and shared by all data entities in the batch.
        String value = ErStdConfig.get("extbillfromstatus");
        if (value != null) {
            //获取指定单据的未结状态extbillfromstatus
            extbillfromstatus = value.split(",");
            for (int i = 0; i < extbillfromstatus.length; i++) {
                // Each comma-separated item is an entity name followed by dot-separated statuses;
                // for example, "bill1.A.B,bill2.C" maps bill1 to [A, B] and bill2 to [C].
                String[] strings = extbillfromstatus[i].split("\\.");
                String billName = strings[0];
                String[] billStandingState = Arrays.copyOfRange(strings, 1, strings.length);
                nameToState.put(billName, billStandingState);
            }
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long billId = (Long) dataEntity.getBillPkId();
            DynamicObject bill = dataEntity.getDataEntity();
            String entityNumber = bill.getDataEntityType().getName();
            Map<Long, List<BFRow>> tBills = BFTrackerServiceHelper.findDirtTargetBills(entityNumber, new Long[]{billId});
            Set<Long> directTargetBillIds = new HashSet<>(8);
            // Empty row lists and rows without an id are skipped, and only the bill id of each row
            // is kept.
            tBills.values().stream().filter(e -> !e.isEmpty()).forEach(e -> {
                e.stream().filter(row -> row != null && row.getId() != null).forEach(r -> directTargetBillIds.add(r.getId().getBillId()));
            });
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityNumber, new Long[]{billId});
            if (targetBills != null && targetBills.size() > 0) {
                for (Iterator<Map.Entry<String, HashSet<Long>>> entrySetIterator = targetBills.entrySet().iterator(); entrySetIterator.hasNext(); ) {
                    Map.Entry<String, HashSet<Long>> next = entrySetIterator.next();
                    QFilter filter = new QFilter("id", "in", next.getValue());
                    // Intersecting with the direct ids leaves out bills that are only indirect
                    // descendants.
                    filter.and(new QFilter("id", "in", directTargetBillIds));
                    //首先去配置并且根据下游单据类型进行过滤
                    if (extbillfromstatus != null && nameToState.containsKey(next.getKey())) {
                        filter.and(new QFilter("billstatus", "in", nameToState.get(next.getKey())));
                    } else if (ErEntityTypeUtils.isContractBill(entityNumber) && !ErEntityTypeUtils.isContractBill(next.getKey())) {
                        if (ErEntityTypeUtils.isPublicReimburseBill(next.getKey())) {
                            // Public reimbursement bills count as open in statuses A to D and F,
                            // or in status E while payamount is still above zero.
                            filter.and(new QFilter("billstatus", "in", Lists.newArrayList("A", "B", "C", "D", "F")).or(new QFilter("billstatus", "=", "E").and(new QFilter("payamount", ">", 0))));
                        } else {
                            filter.and(new QFilter("billstatus", "in", contraOutStandingState));
                        }
                    } else {
                        filter.and(new QFilter("billstatus", "in", outStandingState));
                    }
                    // Only existence matters, so just the id column is read.
                    DynamicObjectCollection filterBills = QueryServiceHelper.query(next.getKey(), "id", new QFilter[]{filter});
                    if (filterBills != null && filterBills.size() > 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("下游单据仍在流程中，无法关闭。",
                                "DailyapplybillCloseValidator_0", "fi-er-opplugin", new Object[0]));
                        // One message per bill is enough, so the remaining target types are not
                        // queried.
                        break;
                    }
                }
            }
        }
    }
}
