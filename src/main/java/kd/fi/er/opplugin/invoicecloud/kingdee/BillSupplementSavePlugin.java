/*
 * Handles invoices added to a bill after it has been saved. Success marks those invoices audited,
 * and a rollback returns them to unused. onAddValidators registers a check for bills that have a
 * company and invoice item entries. When the company's parameter does not allow amounts over the
 * invoices, it runs InvoiceUtils.checkKeyAmount against the field from getAmount and turns each
 * returned message into an error on that bill. Within the transaction, the saveinvoice operation
 * recomputes each bill's scan setting through HeadInvoiceStatusUtil. currenBillType and getAmount
 * map the entity name to a bill kind and its amount field.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 保存后补票
 */
public class BillSupplementSavePlugin extends  BillOpPlugin{
    private static final Log logger = LogFactory.getLog(BillSupplementSavePlugin.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("company");
        fieldKeys.add("expenseentryentity.expeapproveamount");
        fieldKeys.add("entryentity.orientryappamount");
        fieldKeys.add("invoiceitementry");
        fieldKeys.add("invoiceitementry.totalamount");
        fieldKeys.add("invoiceitementry.itementryid");
        fieldKeys.add("invoiceitementry.invoiceheadentryid");
        fieldKeys.add("invoiceandexpense");
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");
        fieldKeys.add("invoiceentry.totalamount");
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("tripentry");
        fieldKeys.add("entryentity");
        fieldKeys.add("invoiceentry");
        fieldKeys.add("invoicetype");
        fieldKeys.add("expenseitem");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject company = bill.getDynamicObject("company");
                    // Bills without a company are not checked, whatever their invoice items.
                    if (company == null) {
                        continue;
                    }
                    // The company primary key is cast to Long, so it must be a Long for the
                    // parameter lookup.
                    Long companyId = (Long) company.getPkValue();
                    DynamicObjectCollection invoiceItemEntryDOs = bill.getDynamicObjectCollection("invoiceitementry");
                    // Without invoice item entries there is nothing to compare, so the company
                    // parameter is not read.
                    if (!invoiceItemEntryDOs.isEmpty()) {
                        Boolean allowOver = SystemParamterUtil.isAmountOverInvoice(companyId);
                        // allowOver is a Boolean unboxed here. When the company permits amounts
                        // over the invoices, the check is skipped.
                        if (!allowOver) {
                            InvoiceUtils.BillEntityType type = currenBillType(bill.getDynamicObjectType().getName());
                            // A null type means the entity is none of the three reimbursement
                            // kinds. getAmount returns an empty string for exactly those names, so
                            // an empty field name never reaches checkKeyAmount.
                            if (type != null) {
                                List<String> results = InvoiceUtils.checkKeyAmount(bill, type,getAmount(bill.getDynamicObjectType().getName()), ResManager.loadKDString("核定金额", "BillSupplementSavePlugin_1", "fi-er-opplugin"));
                                // Each message becomes a separate error on this bill, so one bill
                                // can collect several.
                                for (String result : results) {
                                    this.addErrorMessage(dataEntity, result);
                                }
                            }
                        }
                    }

                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the saveinvoice operation key triggers the scan recompute. The parent's handling
        // runs first for every key.
        if("saveinvoice".equals(e.getOperationKey())){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dynamicObject : dataEntities) {
                HeadInvoiceStatusUtil.needScanSetting(dynamicObject);
            }

        }
    }

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        // Rollback returns unused whatever the bill's status.
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("保存后补发票","BillSupplementSavePlugin_0", "fi-er-opplugin");
    }

    /**
     * Daily is tested before public and trip, so a name matching more than one check maps to the
     * first. Other names give null.
     */
    protected InvoiceUtils.BillEntityType currenBillType(String entityId){
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.DailyReimburse;
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.PublicReimburse;
        }else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return InvoiceUtils.BillEntityType.TripReimburse;
        }
        return null;
    }

    /**
     * Daily and public bills use expeapproveamount on the expense entries, and trip bills use
     * orientryappamount on entryentity. Both are added in onPreparePropertys.
     */
    protected String getAmount(String entityId) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "expeapproveamount";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "expeapproveamount";
        }else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "orientryappamount";
        }
        return "";
    }
}
