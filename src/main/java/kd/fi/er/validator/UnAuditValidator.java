/*
 * Stops un-audit of expense bills that already have vouchers or downstream bills. Voucher links
 * for all bills in the batch are found with one query on ai_daptracker, then each bill is checked
 * in turn. A voucher rejects the bill. Otherwise downstream bills from the business-flow tracker
 * reject it, except that for the bill types accepted by sourceBillRange, targetBillCheck can let
 * it through based on downstream bill status and type. Public and daily reimbursement bills are
 * also rejected once they are red-offset or have had their invoice changed.
 */
package kd.fi.er.validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.BotpPO.downNodeBill;

import org.apache.commons.lang3.StringUtils;

/**
 * 反审核校验
 */
public class UnAuditValidator extends AbstractValidator {

    private static final String CAS_AGENTPAYBILL = "cas_agentpaybill";
    private static final String CAS_PAYBILL = "cas_paybill";
    Log log = LogFactory.getLog(UnAuditValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // These fields are added so they are loaded on the bills validate reads; without them
        // getValue("hasvoucher") and getBoolean("isredoffset") would not find loaded data.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("hasvoucher");
        preparePropertys.add("isredoffset");
        return preparePropertys;
    }

    @Override
    public void validate() {
        DynamicProperty property;
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        // Bill primary keys are cast to Long, and the same Long objects are later looked up in
        // hasVoucherBillIds.
        Set<Long> pkSet = Arrays.stream(dataEntitys).map(v -> (Long) v.getBillPkId()).collect(Collectors.toSet());

        // 查询凭证追踪表中是否存在这些单据
        DynamicObjectCollection hasVoucherBillArr = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{
                new QFilter("sourcebillid","in", pkSet)
        });
        Set<Long> hasVoucherBillIds = hasVoucherBillArr.stream().map(v -> v.getLong("sourcebillid")).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            Object billPkId = dataEntity.getBillPkId();
            DynamicObject bill = dataEntity.getDataEntity();
            String entityName = bill.getDataEntityType().getName();
            if (billPkId != null) {
                String operationName = getOperationName();

                property = dataEntity.getDataEntity().getDynamicObjectType().getProperty("hasvoucher");
                // A voucher is detected either through the tracker table or through the bill's own
                // hasvoucher flag. The flag is read only when the entity type defines that
                // property.
                if(hasVoucherBillIds.contains(billPkId) || (property != null && (Boolean) dataEntity.getValue("hasvoucher"))) { // 是否已生成凭证
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("该单据已生成凭证，不允许%1$s。如确定要%2$s，请先删除关联的凭证。",
                            "UnAuditValidator_2", "fi-er-opplugin", new Object[]{}), operationName,operationName));
                    // A bill rejected here, or for downstream bills below, skips the red-offset
                    // and invoice checks, so it gets only one un-audit message.
                    continue;
                } else {
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{(Long) billPkId});

                    // Bill types outside sourceBillRange are rejected as soon as any downstream
                    // bill exists. Types inside it first get the more lenient targetBillCheck.
                    if (!sourceBillRange(entityName)) {
                        if ( targetBills != null && targetBills.size() > 0) { // 是否已下推
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在下游单据，不能进行%s。", "UnAuditValidator_1", "fi-er-opplugin", new Object[]{}), operationName));
                            continue;
                        }
                    } else {
                        // When targetBillCheck passes, the downstream-bill block is skipped; the
                        // red-offset and changed-invoice checks below still run.
                        if (targetBillCheck(bill)) {
                            // 下游单据校验通过，继续执行后续校验
                        } else {
                            if ( targetBills != null && targetBills.size() > 0) { // 是否已下推
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在下游单据，不能进行%s。", "UnAuditValidator_1", "fi-er-opplugin", new Object[]{}), operationName));
                                continue;
                            }
                        }

                    }
                }

            }
            // This runs even when billPkId is null, so unsaved reimbursement bills still get the
            // red-offset and changed-invoice checks.
            if ( ErEntityTypeUtils.isPublicReimburseBill(bill.getDataEntityType().getName())
                || ErEntityTypeUtils.isDailyReimburseBill(bill.getDataEntityType().getName())) {
                if (bill.getBoolean("isredoffset")){
                    addErrorMessage(dataEntity,ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin"));
                }else if (bill.getBoolean("ischangeinvoice")) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("已换发票的单据不允许反审核。", "UnAuditValidator_5", "fi-er-opplugin"));
                }
            }
        }
    }

    /**
     * Returns false when no downstream nodes are found, which leaves the decision to the caller's
     * tracker result.
     */
    private boolean targetBillCheck(DynamicObject bill) {
        String entityId = bill.getDataEntityType().getName();
        Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil.getDirectTrackDownBills(entityId, new Long[]{ErCommonUtils.getPk(bill)});
        List<downNodeBill> downNodeBills = directTrackDownBills.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        if (downNodeBills.size() == 0) //不存在查询到的下游单据列表
            return false;
        // Downstream primary keys are grouped by entity number, so each downstream entity is
        // queried only once.
        Map<String,Set<Long>> mapOfDownBills = new HashMap<>(downNodeBills.size());
        for (downNodeBill downNode: downNodeBills){
            String billEntityId = downNode.getTableDefine().getEntityNumber();
            Set<Long> ids = mapOfDownBills.get(billEntityId);
            if (ids==null){
                ids = new HashSet<>();
            }
            ids.add(downNode.getPk());
            mapOfDownBills.put(billEntityId,ids);
        }
        Set<Map.Entry<String, Set<Long>>> entries = mapOfDownBills.entrySet();
        boolean flag = true;
        for (Map.Entry<String, Set<Long>> entry: entries){
            DynamicObjectCollection downBill = QueryServiceHelper.query(entry.getKey(), "id,billstatus", new QFilter[]{new QFilter("id", "in", entry.getValue())});
            // Every queried downstream bill must have status "H" for flag to stay true. A query
            // that returns no rows leaves flag unchanged, because allMatch on an empty stream is
            // true.
            flag &= downBill.stream().allMatch((e) -> e.getString("billstatus").equals("H")); //下游单据状态全部为H时为true
        }
        // The check passes when all downstream bills have status "H", or when none of the
        // downstream nodes is an agent pay bill or a pay bill. For example, one unfinished
        // downstream bill of another type still passes.
        return  flag || downNodeBills.stream().filter(e -> {
            String entityKey = e.getTableDefine().getEntityKey();
            return StringUtils.equalsIgnoreCase(entityKey,CAS_AGENTPAYBILL) || StringUtils.equalsIgnoreCase(entityKey,CAS_PAYBILL);
        }).collect(Collectors.toSet()).isEmpty();
    }

  /**
   * Lists the bill types whose downstream block can be relaxed by targetBillCheck: standard types
   * through ErEntityTypeUtils plus three entity names matched case-insensitively.
   */
  private boolean sourceBillRange(String entityId){
      log.info(">>>>>UnAuditValidator_sourceBillRange:"+"entityId="+entityId);
        boolean flag = ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
             || ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId)
             || ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isWithholdingBill(entityId)
             || ErEntityTypeUtils.isApplyPayBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId) || ErEntityTypeUtils.isTripReqBill(entityId)
             || ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)
             || StringUtils.equalsIgnoreCase(entityId, "er_checkingpaybill")
             || StringUtils.equalsIgnoreCase(entityId, "er_publicreimassetbill")
             || StringUtils.equalsIgnoreCase(entityId, "er_contractbill");

        log.info(">>>>>UnAuditValidator_sourceBillRange:"+"flag="+flag);
        return flag;
    }

}
