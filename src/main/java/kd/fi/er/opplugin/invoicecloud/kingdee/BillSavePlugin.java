/*
 * Drives invoice status for bill save and serves as the base class for the audit, submit and
 * unsubmit plugins. Success targets submitted. getRollbackStatus keeps submitted for status C or
 * for stored bills, and gives unused for bills not yet in the database. Before the transaction,
 * beforeExecuteOperationTransaction uses the inherited oldBillMap to compare each stored bill's
 * invoice serial numbers with the incoming ones. It logs which numbers were removed and changes no
 * data.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 单据保存或提交的插件
 */
public class BillSavePlugin extends BillOpPlugin {

    private static Log logger = LogFactory.getLog(BillSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // Adds the fields read here and in subclasses, such as billstatus for getRollbackStatus
        // and invoiceentry for the serial number comparison.
        List<String> list = e.getFieldKeys();
        list.add("is_all_einvoice");
        list.add("noinvoice");
        list.add("invoicetype");
        list.add("needimagescan");
        list.add("expenseitem");
        list.add("invoicefrom");
        list.add("billstatus");
        list.add("payamount");
        list.add("encashamount");
        list.add("expenseentryentity");
        list.add("invoiceentry");
        list.add("accountentry");
        list.add("tripentry");
        list.add("tripentry.entryentity");
        list.add("automapinvoice");
    }

    /**
     * 执行成功状态为已提交
     */
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    /**
     * 回滚发票状态：单据状态为C时回滚到已提交，新增单据回滚到未使用，其余回滚到已提交
     */
    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        String billStatus = dataEntity.getString("billstatus");
        // 单据状态为C时，回滚后发票仍然是提交状态
        if (ErBillStatusEnum.C.toString().equals(billStatus)) {
            return InvoiceStatusEnum.submitted;
        }
        // 新增就是未使用
        boolean isAddNew = !dataEntity.getDataEntityState().getFromDatabase();
        if (isAddNew) {
            return InvoiceStatusEnum.unused;
        }
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("保存","BillSavePlugin_5", "fi-er-opplugin");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // 取出数据库中已存在的单据，按主键归集
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(dataEntities)
                .filter(o -> o.getDataEntityState().getFromDatabase()).collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        if (pkSet.isEmpty()) {
            // 新增时无需处理
            return;
        }

        // 单张单据时输出日志
        if (dataEntities != null
                && dataEntities.length == 1) {
            InvoiceUtils.outLogInfo(dataEntities[0]);
            InvoiceUtils.outLogInfo(pkSet, billEntityType);
        }

        // 按单据id取出数据库中的原单据，记录被删除的发票流水号
        Map<Object, DynamicObject> oldBillMap = this.oldBillMap;
        for (DynamicObject dataEntity : oldEntitiesMap.values()) {
            // Looks up the stored copy by the boxed long id. A bill with no stored copy in
            // oldBillMap is skipped.
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            if (oldBill == null) {
                continue;
            }
            // Bill types without an invoiceentry property compare two empty sets, so their diff is
            // empty.
            boolean hasInvoiceEntry = dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null;
            // 存在发票分录实体才取其值
            Set<String> oldSerialNos = hasInvoiceEntry ? oldBill.getDynamicObjectCollection("invoiceentry").stream().map(v -> v.getString("serialno")).collect(Collectors.toSet()) : Collections.emptySet();
            Set<String> newSerialNos = hasInvoiceEntry ? dataEntity.getDynamicObjectCollection("invoiceentry").stream().map(v -> v.getString("serialno")).collect(Collectors.toSet()) : Collections.emptySet();
            // diff holds serial numbers that were present before and are gone now. For example,
            // old {S1, S2} and new {S2, S3} give {S1}. Added numbers are not reported.
            Set<String> diff = new HashSet<String>(oldSerialNos);
            diff.removeAll(newSerialNos);
            // Logs once for each stored bill found, even when nothing was removed.
            logger.info(String.format("数据库保存的旧发票信息是:%s, " +
                            "即将保存的新数据发票信息:%s, " +
                            "被删除的发票信息：%s", ObjectUtils.defaultIfNull(oldSerialNos, Collections.emptySet()),
                    ObjectUtils.defaultIfNull(newSerialNos, Collections.emptySet()), diff
            ));
        }
    }
}
