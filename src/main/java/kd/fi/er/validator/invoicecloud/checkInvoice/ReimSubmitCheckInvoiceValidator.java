/*
 * Applies the shared invoice checks to daily reimbursement bills, whose detail rows live in
 * "expenseentryentity". A row is exempt from needing an invoice when its expense amount is zero,
 * its expense item is missing, or the item is marked as needing no invoice. Rows created from
 * invoice cloud, manually or by entry import must carry a non-blank invoice number, or they get a
 * row error. The currency check compares each row's own currency with the currencies of its linked
 * invoices. The bill's automapinvoice flag chooses between the auto and the non-auto invoice
 * lookup.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.model.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单提交发票校验
 */
public class ReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    private static final Log log = LogFactory.getLog(ReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.DailyReimburse;
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Rows are flat, so every model gets parent index -1 and its position as the row index.
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
        List<DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());
        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject dynamicObject = (DynamicObject) expenseEntry.get(rowIndex);
            DetailExpenseModel model = new DetailExpenseModel(dynamicObject, rowIndex, -1);
            models.add(model);
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        BigDecimal expeAmount = detailExpense.getBigDecimal("expenseamount");
        // compareTo ignores scale, so an amount of 0.00 also counts as zero and exempts the row.
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 费用项目有勾选"无需发票"，就不校验
        DynamicObject expense = detailExpense.getDynamicObject("expenseitem");
        if (expense == null) {
            return false;
        }
        // The property is looked up first because the item's type may not define "noinvoice";
        // getBoolean is only called when the field exists.
        DynamicProperty noInvoiceProp = expense.getDynamicObjectType().getProperty("noinvoice");
        if (noInvoiceProp != null) {
            Boolean noInvoice = expense.getBoolean("noinvoice");
            if (noInvoice) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        Long entryCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));
        boolean autoInvoice = billObject.getBoolean("automapinvoice");
        List<DynamicObject> invoiceInfo;
        // The header automapinvoice flag decides which lookup finds the invoices linked to this
        // row, both keyed by the row's Long primary key.
        if (autoInvoice) {
            invoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(billObject, (Long)detailExpense.getPkValue());
        } else {
            invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long)detailExpense.getPkValue());
        }

        if(invoiceInfo != null && !invoiceInfo.isEmpty()){
            // As in the settlement variant, a missing invoice currency becomes 0L. Mixed or partly
            // missing currencies therefore give a set larger than one and a message.
            Set<Long> invoiceCurrencySet = invoiceInfo.stream()
                    .map(invoiceEntry -> {
                        DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                        if (invoiceCurrency == null) {
                            return 0L;
                        }
                        return (Long) invoiceCurrency.getPkValue();
                    })
                    .collect(Collectors.toSet());


            if (invoiceCurrencySet.size() != 1) {
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            } else {
                Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
                // With one distinct invoice currency, the row passes only if it equals the row's
                // entrycurrency key.
                if (!Objects.equals(entryCurrency, invoiceCurrencyId)) {
                    addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                    return;
                }
            }

        }

    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // itemfrom is compared case-insensitively with the three sources that need an invoice;
        // rows from any other source pass without an invoice number.
        String itemFrom = detailExpense.getString("itemfrom");
        // 发票云、手动、分录导入需要传发票
        if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), itemFrom)
                || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), itemFrom)
                || StringUtils.equalsIgnoreCase(ItemFrom.EntryImport.getValue(), itemFrom)) {
            String invoiceNo_entry = detailExpense.getString("invoiceno_entry");
            if (StringUtils.isBlank(invoiceNo_entry)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        String fmt = ResManager.loadKDString("第%s行费用明细分录需要导入发票或关联发票。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin");
        // This calls the two-argument addErrorMessage overload inherited from AbstractValidator,
        // not this override. The row is reported 1-based, so rowIndex 2 becomes row 3.
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        String fmt = ResManager.loadKDString("第%s行费用明细币种与发票信息币种不一致，请修改。", "ReimSubmitCheckInvoiceValidator_3", "fi-er-opplugin");
        // The level passed in decides whether the mismatch blocks the bill or only warns.
        addMessage(dataEntity, String.format(fmt, rowIndex + 1), errorLevel);
    }
}
