/*
 * Confirms an invoice change on reimbursement bills. Before the transaction, each bill gets its
 * ischangeinvoice flag from its expense rows. Its cloud invoice links are then released, its scan
 * setting is refreshed and its unbound invoice rows are dropped. ReimSubmitCheckInvoiceValidator
 * is added as a validator. On rollback, each bill is reloaded and the release and scan-setting
 * calls are repeated on the stored copy, with every failure logged and reported as the same
 * release error.
 */
package kd.fi.er.opplugin.daily;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;

/**
 * 确认换票插件
 */
public class ErConfirmChangeInvoiceOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ErConfirmChangeInvoiceOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded because the steps below read and change several entry collections.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long starttime = System.currentTimeMillis();
        for (DynamicObject dataEntity : dataEntities) {
            try {
                //判断是否换票，同时维护标记字段
                DynamicObjectCollection expList = dataEntity.getDynamicObjectCollection("expenseentryentity");
                // Only the first expense row is checked for the expischangeinvoice property; if
                // that row lacks it, or there are no rows, the flag becomes false.
                if (expList != null && expList.size() > 0 && expList.get(0).containsProperty("expischangeinvoice")) {
                    // Null flags count as false; for example, rows flagged false, null and true
                    // give ischangeinvoice true.
                    List<DynamicObject> dynamicObjects =
                            expList.stream().filter(t -> t.get("expischangeinvoice") != null && t.getBoolean("expischangeinvoice")).collect(Collectors.toList());
                    if (dynamicObjects != null && dynamicObjects.size() > 0) {
                        dataEntity.set("ischangeinvoice", true);
                    } else {
                        dataEntity.set("ischangeinvoice", false);
                    }
                } else {
                    dataEntity.set("ischangeinvoice", false);
                }
                //解绑云票接口
                String res = InvoiceUtils.unbindInvoiceAefTicket(dataEntity);
                // Any result other than the exact string "ok", null included, aborts with the
                // release error.
                if (!"ok".equals(res)) {
                    throw new KDBizException(ResManager.loadKDString("确认换票失败，失败原因：发票解绑失败。", "ChangeInvoiceOpPlugin_0",
                            "fi-er-opplugin", new Object[0]));
                }
                //回写查验单
                HeadInvoiceStatusUtil.needScanSetting(dataEntity);
                DynamicObjectCollection invoiceitemList = dataEntity.getDynamicObjectCollection("invoiceitementry");
                DynamicObjectCollection invoiceexpList = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                // Rows are removed only after the release and scan-setting calls, so those calls
                // still see the rows marked as unbound.
                if (invoiceitemList != null && invoiceitemList.size() > 0) {
                    invoiceitemList.removeIf(v -> v.containsProperty("invoiceitemisunbind") && v.getBoolean("invoiceitemisunbind"));
                }
                if (invoiceexpList != null && invoiceexpList.size() > 0) {
                    invoiceexpList.removeIf(v -> v.containsProperty("invoiceexpisunbind") && v.getBoolean("invoiceexpisunbind"));
                }
            } catch (Exception exception) {
                // Everything is caught, including the KDBizException thrown above, so callers
                // always get one message while the log keeps the real cause.
                logger.error("---换发票失败原因---", exception);
                throw new KDBizException(ResManager.loadKDString("确认换票失败，失败原因：发票解绑失败。", "ChangeInvoiceOpPlugin_0",
                        "fi-er-opplugin", new Object[0]));
            }
        }
        // Uses integer division, so time is logged in whole seconds; for example, 2500 ms is
        // logged as 2.
        logger.info("----ErConfirmChangeInvoiceOP花费时间为----" + (System.currentTimeMillis() - starttime) / 1000);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReimSubmitCheckInvoiceValidator());
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        logger.info("----ErConfirmChangeInvoiceOP 进入rollbackOperation方法----");
        DynamicObject[] dataEntities = e.getDataEntitys();
        for (DynamicObject dataEntity : dataEntities) {
            try {
                //查询数据库中最新的单据，再进行回滚处理
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName(), "id,billno,costcompany,company,noinvoice,invoiceentry.id,invoiceentry.serialno,invoiceentry.invoicefrom,expenseentryentity.id,expenseentryentity.itemfrom,expenseentryentity.expenseitem,needuploadinvoice," +
                        "is_all_einvoice,needimagescan,invoiceandexpense.id,invoiceandexpense.expenseentryid,invoiceandexpense.invoiceentryid,invoiceandexpense.invoiceexpserialno,invoiceitementry.invoiceitemserialno,invoiceentry.invoicetype");
                // Only the listed fields are loaded, so the calls below work on those fields
                // alone; a bill that is not found is skipped.
                if (bill != null) {
                    String res = InvoiceUtils.unbindInvoiceAefTicket(bill);//回滚解绑
                    // The release result is only logged here, so a result other than "ok" does not
                    // stop the rollback.
                    logger.info("----rollbackOperation 进入 unbindInvoiceAefTicket方法----" + res);
                    HeadInvoiceStatusUtil.needScanSetting(bill);//回滚查验单
                }
            } catch (Exception exception) {
                // An exception on one bill ends the loop, so later bills are not rolled back.
                logger.error("---换发票失败原因---", exception);
                throw new KDBizException(ResManager.loadKDString("确认换票失败，失败原因：发票解绑失败。", "ChangeInvoiceOpPlugin_0",
                        "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
