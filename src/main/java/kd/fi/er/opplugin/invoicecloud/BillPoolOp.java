/*
 * Links an expense bill's invoice entries to billing pool records across the submit, audit and
 * save operations. On submit it recomputes the bill's small-reimbursement flag and creates pool
 * records for entries not yet pooled, then stamps the pool id and ispool on each matched entry; on
 * audit it only recomputes the flag. At the end of the transaction, each bill's pooled entries, or
 * bill-only info on a save with no invoice entries, are written back through BillingPoolAPI.
 * beforeRollBackRecordMap carries the operation key and the created pool relations from the
 * transaction steps to rollbackOperation, which resets invoice status for those relations.
 * Rollback, and completion of operations other than submit and audit, also clear entry links to
 * pool records that no longer exist.
 */
package kd.fi.er.opplugin.invoicecloud;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.api.BillingPoolAPI;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator;

/**
 * 提交：提交时调用发票池接口
 * 审核：审核时调用发票池的回写接口
 * 保存：直接调用发票池的回写接口。
 */
public class BillPoolOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BillPoolOp.class);

    /**
     * State shared across the operation's phases: "operationKey" is set before the transaction and
     * "poolRelation" holds the relations created in addNewBilling; rollbackOperation reads both to
     * decide whether to restore invoice status and for which pool records.
     */
    private Map<Object, Object> beforeRollBackRecordMap = new HashMap<>();

    /**
     * Invoice type models grouped by number, rebuilt on each addNewBilling call before
     * buildPoolModels reads it; null until the first submit reaches that step.
     */
    private Map<String, List<InvoiceTypeModel>> invoiceMap = null;

    /**
     * Primary key of the enabled pool type numbered "01", used as the type of every new pool
     * record; it keeps its earlier value (initially 0) when no such type is found.
     */
    private Long poolTypeId = 0L;

    /**
     * Primary key of the enabled generic billing pool bill type, applied to new pool records; like
     * poolTypeId, it keeps its earlier value (initially 0) when the lookup finds nothing.
     */
    private Long billTypeId = 0L;


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Later steps read many header and entry fields (costcompany, invoiceentry,
        // expenseentryentity, amounts, travel and tax fields), so they must all be among the
        // loaded properties.
        OperateUtils.addAllFields(e,billEntityType,operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The pool control validator is only registered for submit; audit and save run without it.
        if ("submit".equals(this.getOperateType())){
            // Maps each bill to one validator argument per invoice entry, each carrying the bill's
            // cost company as account org together with the entry's date, number, pool id and
            // multi-reimbursement flag.
            Function<ExtendedDataEntity, List<BillingPoolControlValidator.BillingPoolControlValidatorArgs>> controlValidatorFunc = (extendedDataEntity) -> {
                List list = Lists.newArrayListWithExpectedSize(8);
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long accountOrg = (Long)dataEntity.getDynamicObject("costcompany").getPkValue();
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");

                for (DynamicObject invoiceentry : invoiceEntries) {
                    Date invoiceDate = invoiceentry.getDate("invoicedate");
                    String invoiceNo = invoiceentry.getString("invoiceno");
                    Long billingId = invoiceentry.getLong("billingpoolid");
                    boolean ismutilreimburse = invoiceentry.getBoolean("ismutilreimburse");
                    BillingPoolControlValidator.BillingPoolControlValidatorArgs args = new BillingPoolControlValidator.BillingPoolControlValidatorArgs(accountOrg, invoiceDate, invoiceNo, billingId, ismutilreimburse);
                    list.add(args);
                }

                return list;
            };
            e.addValidator(new BillingPoolControlValidator(controlValidatorFunc));

        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Recorded here so rollbackOperation, which has no operation type of its own, can tell
        // whether the failed run was a submit.
        beforeRollBackRecordMap.put("operationKey", e.getOperationKey());

    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both submit and audit refresh issmallreim first, because endOperationTransaction passes
        // that flag to the pool write-back.
        DynamicObject[] dataEntities = e.getDataEntities();
        //单据数据的控制：重新校验小额报销标识。
        if ("submit".equals(this.getOperateType())){
            this.updateBillData(dataEntities);

            // Runs after the flag refresh; it creates pool records and sets billingpoolid and
            // ispool on the bill entries, which the write-back then selects by ispool.
            this.addNewBilling(dataEntities);
        }else if ("audit".equals(this.getOperateType())) {
            this.updateBillData(dataEntities);
            this.updateBilling(dataEntities);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntitys = e.getDataEntitys();
        // Runs in its own new transaction inside clearBillingInfo, so unlinking deleted pool
        // records persists even though the operation itself is being rolled back.
        this.clearBillingInfo(dataEntitys);

        if ("submit".equals(this.beforeRollBackRecordMap.get("operationKey"))) {
            // The key is present only if a pool creation call succeeded during this operation. It
            // holds the relations of every bill in the batch that created pool records.
            if (this.beforeRollBackRecordMap.containsKey("poolRelation")) {
                List<PoolRelation> poolRelation = (List)this.beforeRollBackRecordMap.get("poolRelation");
                // 回写发票状态。
                try {
                    // Indexes the batch by primary key so each relation's bill id finds its bill;
                    // Collectors.toMap throws if two entities share a key.
                    Map<Object, DynamicObject> collect = Arrays.stream(dataEntitys).collect(Collectors.toMap((entity) -> {
                        return entity.getPkValue();
                    }, (entity) -> {
                        return entity;
                    }));

                    // Each relation's invoice status is reset against its pool record; any
                    // exception is only logged, so a status failure does not interrupt the
                    // rollback.
                    for (PoolRelation relation : poolRelation) {
                        Long billId = relation.getBillId();
                        DynamicObject dynamicObject = collect.get(billId);
                        UpdateInvoiceStatusParam updateInvoiceStatusParam = this.buildUpdateInvoiceStatusParam(relation);
                        InvoiceService.getInstanceService().updateInvoiceStatus(dynamicObject, updateInvoiceStatusParam);
                    }
                } catch (Exception exception) {
                    log.error("回滚失败。", exception);
                }
            }
        }

    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Save and other operations clear stale pool links after the transaction; submit and audit
        // are excluded here, and are cleared in rollbackOperation only when they fail.
        if (!("submit".equals(this.getOperateType()) || "audit".equals(this.getOperateType()))) {
            this.clearBillingInfo(e.getDataEntities());
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        long currUserId = RequestContext.get().getCurrUserId();
        // execWriteOff is called once per bill, including with an empty list when none of the
        // bill's entries are pooled.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<BillingWrtieBackArgs> args = Lists.newArrayListWithExpectedSize(invoiceEntries.size());
            //保存操作且无发票分录时，只回写单据信息。
            if ("save".equals(this.getOperateType()) && invoiceEntries.isEmpty()) {
                BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                arg.setBillno(dataEntity.getString("billno")).setEntityType(dataEntity.getDataEntityType().getName()).setOperateType(this.getOperateType()).setTid(ErCommonUtils.getPk(dataEntity.getPkValue())).setCreator(currUserId);
                args.add(arg);
            } else {
                for (DynamicObject invoiceEntry : invoiceEntries) {
                    //当报销单的发票未纳入发票池时.直接跳过处理
                    if(!invoiceEntry.getBoolean("ispool")){
                        continue;
                    }
                    BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                    // Combines entry-level pool amounts and flags with bill-level data (bill
                    // number, small-reimbursement flag, cost company as account org) into one
                    // write-back argument per entry.
                    arg.setBillingid(invoiceEntry.getLong("billingpoolid")).setCurrency(ErCommonUtils.getPk(invoiceEntry.get("invoicecurrency"))).setPoolreimburseamount(invoiceEntry.getBigDecimal("poolreimburseamount")).setOffsetamount(invoiceEntry.getBigDecimal("offsetamount")).setInoutamount(invoiceEntry.getBigDecimal("inoutamount")).setBillno(dataEntity.getString("billno")).setEntityType(dataEntity.getDataEntityType().getName()).setOperateType(this.getOperateType()).setTid(ErCommonUtils.getPk(dataEntity.getPkValue())).settEntryid(ErCommonUtils.getPk(invoiceEntry.getPkValue())).setCreator(currUserId).setOffset_invoice(invoiceEntry.getBoolean("offset_invoice")).setMutilreimburse(invoiceEntry.getBoolean("ismutilreimburse")).setSmallReimburse(dataEntity.getBoolean("issmallreim")).setExcessreim(invoiceEntry.getBoolean("isexcessreim")).setAccountOrg((Long)dataEntity.getDynamicObject("costcompany").getPkValue()).setReasonfortransferout(invoiceEntry.getString("reasonfortransferout")).setNodeductionreason(invoiceEntry.getString("nodeductionreason"));
                    args.add(arg);
                }
            }

            BillingPoolAPI.execWriteOff(args);
        }

    }

    /**
     * Reads the operation type from the operation metadata, for example "submit", "audit" or
     * "save"; it is distinct from the operation key stored in beforeExecuteOperationTransaction.
     */
    private String getOperateType(){return (String)this.operateMeta.get("type");}

    private void updateBillData(DynamicObject[] dataEntities){
        updateSmallReim(dataEntities);
    }

    /**
     * Sets issmallreim per bill from the invoice entries that are not multi-reimbursement; bills
     * with no such entries keep their current flag unchanged.
     */
    private void updateSmallReim(DynamicObject[] dataEntities){
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            if(CollectionUtils.isEmpty(invoiceEntry)){ continue; }
            List<DynamicObject> invoiceList = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ismutilreimburse")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(invoiceList)){ continue; }
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            // Relations keyed by invoice entry id in the invoice view, each listing the expense
            // entry ids linked to that invoice.
            Map<Long, InvoiceRelation> invoiceViewRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(dataEntity, RelationMainView.VIEW_INVOICE);
            boolean smallReim = checkInvoiceSmallReim(invoiceList, entryEntity, invoiceViewRelationGroup);
            dataEntity.set("issmallreim", smallReim);
        }
    }

    private void updateBilling(DynamicObject[] dataEntities) {
    }

    private void addNewBilling(DynamicObject[] dataEntities){
        // Drops relations left by an earlier call so that rollback only sees the relations created
        // in this batch.
        this.beforeRollBackRecordMap.remove("poolRelation");
        List<InvoiceTypeModel> allInvoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels();
        // Grouped by type number; buildPoolModels uses the first model in each group as the
        // invoice type id.
        this.invoiceMap = allInvoiceTypeModels.stream().collect(Collectors.groupingBy(InvoiceTypeModel::getNumber));
        QFilter poolTypeFilter=new QFilter("number","=","01");
        poolTypeFilter.and("enable","=","1");
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
        if(billPoolType!=null){
            this.poolTypeId=(Long)billPoolType.getPkValue();
        }

        QFilter billTypeFilter=new QFilter("number","=","er_billingpool_BT_GENERIC");
        billTypeFilter.and("enable","=","1");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[]{billTypeFilter});
        if(billType!=null){
            this.billTypeId=(Long)billType.getPkValue();
        }
        DynamicObject costCompany;
        for(DynamicObject dataEntity : dataEntities){
            costCompany = dataEntity.getDynamicObject("costcompany");
            // Only the first pool configuration of the cost company is used; a company without any
            // configuration gets no pool records.
            List<BillingPoolConfigModel> poolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
            //未配置纳入发票池的归集范围的,直接跳过。
            if(poolConfigModels.isEmpty()){
                continue;
            }
            BillingPoolConfigModel configModel=poolConfigModels.get(0);
            //归集范围
            String range = configModel.getRangOfSync();
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            List<DynamicObject> poolInvoice=new ArrayList<>();
            // Range ALL takes every entry not yet pooled; MutilAndManual takes only unpooled
            // entries that were added manually or are multi-reimbursement; any other range leaves
            // the list empty, so nothing is created.
            if (PoolSyncRange.ALL.equalRange(range)){
                //仅选取未纳入池的发票
                poolInvoice = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("ispool")).collect(Collectors.toList());
            }else if (PoolSyncRange.MutilAndManual.equalRange(range)){
                poolInvoice = invoiceEntry.stream().filter(invoice -> (InvoiceFrom.ManualAdd.equalsFrom(invoice.getString("invoicefrom")) || invoice.getBoolean("ismutilreimburse"))  && !invoice.getBoolean("ispool")).collect(Collectors.toList());
            }

            if (!poolInvoice.isEmpty()){
                List<PoolGenerateModel> poolGenerateModels = buildPoolModels(dataEntity, poolInvoice);
                // A failed creation throws KDBizException and fails the whole operation; relations
                // stored for earlier bills in the batch stay in the map, so the rollback restores
                // their invoice status.
                PoolResultModel resultModel = BillingPoolUtils.createPoolDynamicOb(poolGenerateModels);
                if (!resultModel.getSuccess()){
                    String errorMsg = resultModel.getErrorMsg();
                    throw new KDBizException(errorMsg);
                }
                List<PoolRelation> poolRelationList = resultModel.getPoolRelation();
                // Relations are added to those stored for earlier bills in the same batch, so a
                // rollback restores invoice status for every bill that created pool records.
                List<PoolRelation> allPoolRelations = (List)this.beforeRollBackRecordMap.computeIfAbsent("poolRelation", key -> new ArrayList<PoolRelation>());
                allPoolRelations.addAll(poolRelationList);
                // Relations are keyed by invoice entry id, matching the relEntryId that
                // buildPoolModels set for each entry; duplicate entry ids would make toMap throw.
                Map<Long, PoolRelation> collect = poolRelationList.stream().collect(Collectors.toMap(relation -> relation.getEntryId(), relation -> relation));
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                // Entries without a relation, such as those filtered out by range or already
                // pooled, are left as they are.
                for (DynamicObject dynamicObject:invoiceEntries) {
                    Long invoiceHeadId = (Long)dynamicObject.getPkValue();
                    PoolRelation poolRelation = collect.get(invoiceHeadId);
                    if (poolRelation != null){
                        dynamicObject.set("billingpoolid",poolRelation.getPoolId());
                        dynamicObject.set("ispool",true);
                    }

                }
            }
        }
    }

    /**
     * 清理已不存在的发票池在单据上的关联信息。
     * 分为两步
     * 1、先判断对应发票池是否还存在，存在就不进行清理
     * 2、若发票池不存在，通过二次查询获取报销单标准实体对象进行清理
     */
    private void clearBillingInfo(DynamicObject[] dataEntities) {
        TXHandle h = TX.requiresNew();
        Throwable throwable = null;

        try {
            // Gathers the pool ids referenced by pooled entries across all bills in the batch.
            Set<Object> billingPks = Sets.newHashSetWithExpectedSize(0);

            DynamicObjectCollection invoiceEntries;
            for (DynamicObject dataEntity : dataEntities) {
                invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                Set<Object> billingPoolIds = (Set)invoiceEntries.stream().filter((invoice) -> {
                    return invoice.getBoolean("ispool");
                }).map((invoice) -> {
                    return invoice.get("billingpoolid");
                }).collect(Collectors.toSet());
                billingPks.addAll(billingPoolIds);
            }

            Object id;
            if (!billingPks.isEmpty()) {
                // Every id still present in er_billingpool is removed from the set, leaving only
                // ids of deleted pool records; for example, entries referencing 10 and 11 where
                // only 10 exists leave {11}.
                DataSet queryDataSet = QueryServiceHelper.queryDataSet("BillPoolOp.clear", "er_billingpool", "id", new QFilter[]{new QFilter("id", "in", billingPks)}, "id");

                while(queryDataSet.hasNext()) {
                    Row next = queryDataSet.next();
                    id = next.get("id");
                    billingPks.remove(id);
                }
            }

            // Nothing is loaded or saved when every referenced pool record still exists.
            if (!billingPks.isEmpty()) {
                List<Long> ids = new ArrayList(dataEntities.length);

                for (DynamicObject dataEntity : dataEntities) {
                    ids.add(dataEntity.getLong("id"));
                }

                // The bills are reloaded with only the two entry fields, so the save below writes
                // ispool and billingpoolid without touching other fields of the in-memory bills.
                DynamicObject[] reloadDataEntites = BusinessDataServiceHelper.load(this.billEntityType.getName(), "invoiceentry.ispool,invoiceentry.billingpoolid", new QFilter[]{new QFilter("id", "in", ids)});

                for (DynamicObject dataEntity_dataBase : reloadDataEntites) {
                    DynamicObjectCollection invoiceEntries_dataBase = dataEntity_dataBase.getDynamicObjectCollection("invoiceentry");

                    for (DynamicObject invoiceEntry : invoiceEntries_dataBase) {
                        if (invoiceEntry.getBoolean("ispool") && billingPks.contains(invoiceEntry.get("billingpoolid"))) {
                            invoiceEntry.set("ispool", false);
                            invoiceEntry.set("billingpoolid", 0L);
                        }
                    }
                }

                // The in-memory entities are unlinked too, so steps that still use them in this
                // operation see the same state as the database.
                for (DynamicObject dataEntity : dataEntities) {
                    invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");

                    for (DynamicObject invoiceEntry_view : invoiceEntries) {
                        if (invoiceEntry_view.getBoolean("ispool") && billingPks.contains(invoiceEntry_view.get("billingpoolid"))) {
                            invoiceEntry_view.set("ispool", false);
                            invoiceEntry_view.set("billingpoolid", 0L);
                        }
                    }
                }

                // A failed save marks the new transaction for rollback and rethrows, so a partial
                // unlink is not committed.
                try {
                    SaveServiceHelper.save(reloadDataEntites);
                } catch (Exception saveException) {
                    h.markRollback();
                    throw saveException;
                }
            }
        } catch (Throwable ex) {
            throwable = ex;
            throw ex;
        } finally {
            // The handle is always closed; if the body already failed, an exception from close is
            // attached as suppressed to the original instead of replacing it.
            if (h != null) {
                if (throwable != null) {
                    try {
                        h.close();
                    } catch (Throwable closeException) {
                        throwable.addSuppressed(closeException);
                    }
                } else {
                    h.close();
                }
            }

        }

    }

    /**
     * Builds one pool creation model per selected invoice entry, combining bill-level header data
     * with the entry's invoice, party, travel, amount and validation fields, plus one relation
     * back to the bill and entry.
     */
    private List<PoolGenerateModel> buildPoolModels(DynamicObject dataEntity, List<DynamicObject> poolInvoice) {
        String billNo = dataEntity.getString("billno");
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        Long applierId = ErCommonUtils.getPk(applier);
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = ErCommonUtils.getPk(costDept);
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        DynamicObject org = dataEntity.getDynamicObject("org");
        Long orgId = ErCommonUtils.getPk(org);
        DynamicObject projectType= dataEntity.getDynamicObject("projecttype");
        Long projectTypeId=ErCommonUtils.getPk(projectType);
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        String billTypeName = dataEntity.getDataEntityType().getName();
        // The project owner list holds only the applier's id.
        List<Long> projectwer = new ArrayList(1);
        projectwer.add((Long)applier.getPkValue());
        List<PoolGenerateModel> poolModels = new ArrayList(poolInvoice.size());

        for (DynamicObject invoiceDynamicObj : poolInvoice) {
            PoolGenerateModel poolGenerateModel = new PoolGenerateModel();
            PoolHeadModel headModel = new PoolHeadModel();
            headModel.setApplierId(applierId);
            headModel.setGatherId(applierId);
            headModel.setCompanyId(companyId);
            headModel.setCostDeptId(costDeptId);
            headModel.setCostCompanyId(costCompanyId);
            headModel.setValidateOrgId(costCompanyId);
            headModel.setOrgId(orgId);
            poolGenerateModel.setPoolHeadModel(headModel);
            String invoiceTypeNumber = invoiceDynamicObj.getString("invoicetype");
            // The invoice type id is only set when the entry's type number is among the loaded
            // models; otherwise it is left unset.
            if (this.invoiceMap.containsKey(invoiceTypeNumber)) {
                headModel.setInvoiceTypeId(this.invoiceMap.get(invoiceTypeNumber).get(0).getId());
            }

            headModel.setBillPoolTypeId(this.poolTypeId);
            headModel.setBillTypeId(this.billTypeId);
            headModel.setProjectower(projectwer);
            DynamicObject country = invoiceDynamicObj.getDynamicObject("country");
            headModel.setCountryId(ErCommonUtils.getPk(country));
            headModel.setCountryStr(invoiceDynamicObj.getString("countrystr"));
            headModel.setInvoiceDate(invoiceDynamicObj.getDate("invoicedate"));
            headModel.setExpiryPayDate(invoiceDynamicObj.getDate("expirypaydate"));
            headModel.setInvoiceNo(invoiceDynamicObj.getString("invoiceno"));
            headModel.setInvoiceCode(invoiceDynamicObj.getString("invoicecode"));
            headModel.setProjectTypeId(projectTypeId);
            DynamicObject invoiceCurrency = invoiceDynamicObj.getDynamicObject("invoicecurrency");
            headModel.setInvoiceCurrencyId(ErCommonUtils.getPk(invoiceCurrency));
            headModel.setCurrencyId(currencyId);
            String isRed = invoiceDynamicObj.getString("isred");
            headModel.setIsRed(isRed);
            headModel.setOffset_invoice(invoiceDynamicObj.getBoolean("offset_invoice"));
            headModel.setOffsetExpense(invoiceDynamicObj.getBoolean("offset_invoice"));
            headModel.setMutilReimburse(invoiceDynamicObj.getBoolean("ismutilreimburse"));
            // At creation the used amount is the entry's pool reimbursement amount and the balance
            // amount is the invoice total.
            headModel.setOriUsedAmount(invoiceDynamicObj.getBigDecimal("poolreimburseamount"));
            headModel.setOriBalanceAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            headModel.setRelBillType(billTypeName);
            headModel.setRelBill(billNo);
            headModel.setSerialNo(invoiceDynamicObj.getString("serialno"));
            headModel.setInvoiceFrom(invoiceDynamicObj.getString("invoicefrom"));
            // Falls back to the current time when the entry has no bill creation time.
            headModel.setBillCreateTime(invoiceDynamicObj.getDate("billcreatetime") == null ? new Date() : invoiceDynamicObj.getDate("billcreatetime"));
            poolGenerateModel.setPoolHeadModel(headModel);
            // A red invoice ("1") takes precedence over ticket changes; otherwise ticketchanges
            // "2", "3" and "4" map to rescheduled, ticketSale and ticketRefund, and any other
            // value, null included, maps to normal.
            if ("1".equals(isRed)) {
                headModel.setInvoiceStatus("redInvoice");
            } else {
                String ticketChanges = invoiceDynamicObj.getString("ticketchanges");
                if ("2".equals(ticketChanges)) {
                    headModel.setInvoiceStatus("rescheduled");
                } else if ("3".equals(ticketChanges)) {
                    headModel.setInvoiceStatus("ticketSale");
                } else if ("4".equals(ticketChanges)) {
                    headModel.setInvoiceStatus("ticketRefund");
                } else {
                    headModel.setInvoiceStatus("normal");
                }
            }

            PoolSellerPurchaserModel sellerPurchaserModel = new PoolSellerPurchaserModel();
            DynamicObject buyerOrg = invoiceDynamicObj.getDynamicObject("buyerorg");
            sellerPurchaserModel.setBuyerOrgId(ErCommonUtils.getPk(buyerOrg));
            sellerPurchaserModel.setBuyerOrgName(invoiceDynamicObj.getString("buyerorgname"));
            sellerPurchaserModel.setBuyerTaxNo(invoiceDynamicObj.getString("buyertaxno"));
            DynamicObject sellerOrg = invoiceDynamicObj.getDynamicObject("sellerorg");
            sellerPurchaserModel.setSellerOrgId(ErCommonUtils.getPk(sellerOrg));
            sellerPurchaserModel.setMakeOutCompName(invoiceDynamicObj.getString("makeoutcompname"));
            sellerPurchaserModel.setSalerTaxNo_h(invoiceDynamicObj.getString("salertaxno_h"));
            poolGenerateModel.setPoolSellerPurchaserModel(sellerPurchaserModel);
            PoolTravelModel travelModel = new PoolTravelModel();
            travelModel.setFlightTrainNums(invoiceDynamicObj.getString("flighttrainnums"));
            travelModel.setSeatGrade(invoiceDynamicObj.getString("seatgrade"));
            travelModel.setTimeGetOn(invoiceDynamicObj.getDate("timegeton"));
            travelModel.setTimeGetOff(invoiceDynamicObj.getDate("timegetoff"));
            travelModel.setInvoiceFromCity(invoiceDynamicObj.getString("invoicefromcity"));
            travelModel.setInvoiceToCity(invoiceDynamicObj.getString("invoicetocity"));
            travelModel.setiStartProvince(invoiceDynamicObj.getString("istartprovince"));
            travelModel.setiDestProvince(invoiceDynamicObj.getString("idestprovince"));
            travelModel.setiStartCity(invoiceDynamicObj.getString("istartcity"));
            travelModel.setiDestCity(invoiceDynamicObj.getString("idestcity"));
            travelModel.setPassengerName(invoiceDynamicObj.getString("passengername"));
            travelModel.setCustomerIdNumber(invoiceDynamicObj.getString("customeridnumber"));
            poolGenerateModel.setPoolTravelModel(travelModel);
            PoolAmountModel amountModel = new PoolAmountModel();
            amountModel.setTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setAllTaxRate(invoiceDynamicObj.getString("alltaxrate"));
            amountModel.setTaxDetails(invoiceDynamicObj.getString("taxdetails"));
            amountModel.setTaxAmount_invoice(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInvoiceNoTaxAmount(invoiceDynamicObj.getBigDecimal("invoicenotaxamount"));
            // Offset and transfer-out amounts start at zero; the entry's real values reach the
            // pool through the write-back in endOperationTransaction.
            amountModel.setOffsetAmount(BigDecimal.ZERO);
            amountModel.setInOutAmount(BigDecimal.ZERO);
            amountModel.setGatherTotalAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
            amountModel.setGatherTaxAmount(invoiceDynamicObj.getBigDecimal("taxamount_invoice"));
            amountModel.setInsurancePremium(invoiceDynamicObj.getBigDecimal("insurancepremium"));
            amountModel.setAirConstFee(invoiceDynamicObj.getBigDecimal("airconstfee"));
            amountModel.setOtherTotalTaxAmount(invoiceDynamicObj.getBigDecimal("othertotaltaxamount"));
            poolGenerateModel.setPoolAmountModel(amountModel);
            PoolOtherModel otherModel = new PoolOtherModel();
            otherModel.setIe_validaTest(invoiceDynamicObj.getString("ie_validatest"));
            // The stored value is inverted: "1" sets the flag to false, and any other value, null
            // included, sets it to true.
            String isChangeStr = invoiceDynamicObj.getString("invoiceischange");
            if ("1".equals(isChangeStr)) {
                otherModel.setInvoiceIsChange(false);
            } else {
                otherModel.setInvoiceIsChange(true);
            }

            otherModel.setSequenceNum(invoiceDynamicObj.getString("sequencenum"));
            otherModel.setSequenceNumInfo(invoiceDynamicObj.getString("sequencenuminfo"));
            otherModel.setValidateMessage(invoiceDynamicObj.getString("validatemessage"));
            otherModel.setReasonForTransferOut(invoiceDynamicObj.getString("reasonfortransferout"));
            otherModel.setNodeductionreason(invoiceDynamicObj.getString("nodeductionreason"));
            otherModel.setRemark_invoice(invoiceDynamicObj.getString("remark_invoice"));
            poolGenerateModel.setPoolOtherModel(otherModel);
            // One relation ties the pool record to this bill and invoice entry; addNewBilling
            // later matches the returned entryId against entry primary keys.
            List<PoolRelationModel> relationModels = new ArrayList(1);
            PoolRelationModel relationModel = new PoolRelationModel();
            relationModel.setRelBillId(dataEntity.getPkValue().toString());
            relationModel.setRelbills(dataEntity.getString("billno"));
            relationModel.setEntityId(dataEntity.getDataEntityType().getName());
            relationModel.setRelEntryId((Long)invoiceDynamicObj.getPkValue());
            relationModels.add(relationModel);
            poolGenerateModel.setPoolRelationModels(relationModels);
            poolModels.add(poolGenerateModel);
        }
        return poolModels;
    }

    /**
     * Returns true only when the linked expense entries and invoices each use exactly one
     * currency, that currency is the same, and the total approved expense amount is below the
     * total invoice amount.
     */
    private boolean checkInvoiceSmallReim(List<DynamicObject> invoiceObjs, List<DynamicObject> entryEntity, Map<Long, InvoiceRelation> invoiceViewRelationGroup) {

        Set<Long> invoiceHeadIdSet = invoiceViewRelationGroup.keySet();
        // Only invoices that have a relation in the invoice view take part in the check.
        List<DynamicObject> needCheckInvoiceList = invoiceObjs.stream().filter(invoiceObj -> invoiceHeadIdSet.contains(invoiceObj.getPkValue())).collect(Collectors.toList());
        // Collects the ids of every expense entry linked to those invoices, using the relation's
        // other-view ids.
        Set<Long> expenseIdSet = needCheckInvoiceList.stream().map(invoiceObj -> invoiceViewRelationGroup.get(invoiceObj.getPkValue())).flatMap(relation -> relation.getOtherViewIds().stream()).collect(Collectors.toSet());
        List<DynamicObject> needCheckExpenseList = entryEntity.stream().filter(entity -> expenseIdSet.contains(entity.getPkValue())).collect(Collectors.toList());

        // Invoices with no linked expense entry count as not small reimbursement.
        if (CollectionUtils.isEmpty(needCheckExpenseList)) {
            return false;
        }

        // 检查币种是否完全一致 并且 费用的总金额是否小于发票的
        Set<Long> entryCurrencySet = needCheckExpenseList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("entrycurrency"))).collect(Collectors.toSet());
        Set<Long> invoiceCurrencySet = needCheckInvoiceList.stream().map(entity -> ErCommonUtils.getPk(entity.getDynamicObject("invoicecurrency"))).collect(Collectors.toSet());

        // 币种完全一致
        if (entryCurrencySet.size() == 1 && invoiceCurrencySet.size() == 1) {
            if(entryCurrencySet.containsAll(invoiceCurrencySet)){
                // Both lists are non-empty here: the expense list was checked above, and its ids
                // come from the invoice list, so each reduce yields a value.
                BigDecimal totalApproveAmount = needCheckExpenseList.stream().map(entity -> entity.getBigDecimal("expeapproveamount")).reduce(BigDecimal::add).get();
                BigDecimal invoiceTotalAmount = needCheckInvoiceList.stream().map(entity -> entity.getBigDecimal("totalamount")).reduce(BigDecimal::add).get();
                // 费用的总金额是否小于发票的
                if (totalApproveAmount.compareTo(invoiceTotalAmount) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the status update for one created pool record, identifying it by the er_billingpool
     * entity, the pool id and the pool bill number, with an empty invoice data list;
     * rollbackOperation sends one per relation.
     */
    private UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(PoolRelation relation) {
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        String entityId = "er_billingpool";
        param.setBillType(entityId);
        param.setBillId(relation.getPoolId().toString());
        param.setBillNo(relation.getPoolBillNo());
        param.setEntityId(entityId);
        param.setViewPage(entityId);
        param.setVerifyFlag("1");
        param.setInvoiceData(new ArrayList(0));
        return param;
    }

}
