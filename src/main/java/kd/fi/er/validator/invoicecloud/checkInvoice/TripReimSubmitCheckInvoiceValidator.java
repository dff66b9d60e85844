/*
 * Applies the shared invoice-check flow to trip reimbursement bills, whose expense rows are nested
 * under trip rows. It flattens every trip's expense rows into models tagged with their row and
 * trip positions. Per row, it decides whether an invoice is required: only for a non-zero amount
 * and an expense item without the noinvoice flag. It then checks that imported, manual or cloud
 * rows carry an invoice number, and that the row currency matches the single currency of its
 * linked invoices. Messages name both the trip and the row, counted from 1.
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

public class TripReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    private static final Log log = LogFactory.getLog(TripReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.TripReimburse;
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Each trip row holds its own entryentity collection, so rowIndex restarts at 0 for every
        // trip and only the (rowIndex, parentIndex) pair identifies a row; trips with 2 and 3
        // expense rows give (0,0),(1,0),(0,1),(1,1),(2,1).
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        List<DetailExpenseModel> models = new ArrayList<>();
        for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
            DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                DetailExpenseModel model = new DetailExpenseModel(dynamicObject, rowIndex, parentIndex);
                models.add(model);
            }
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        BigDecimal expeAmount = detailExpense.getBigDecimal("orientryamount");
        // compareTo ignores scale, so 0.00 also counts as zero and the row is reported as not
        // needing an invoice.
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        DynamicObject expense = detailExpense.getDynamicObject("expenseitem");
        if (expense == null) {
            return false;
        }
        // The expense item type is checked for a noinvoice property before it is read, so item
        // types without that field fall through to true.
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
        // 费用币种与发票币种不一致,不允许提交
        Long tripExpenseCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));
        // The bill-level automapinvoice flag selects which InvoiceUtils lookup finds the invoices
        // linked to this expense row by its primary key.
        boolean autoInvoice = billObject.getBoolean("automapinvoice");
        List<DynamicObject> invoiceInfo;
        if (autoInvoice) {
            invoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        } else {
            invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        }
        // A row with no linked invoices has nothing to compare, so no currency message is raised
        // here.
        if (invoiceInfo == null || invoiceInfo.isEmpty()) {
            return;
        }
        // Invoices without a currency map to 0L, so a mix of a missing currency and a real one
        // yields two distinct values and fails the check below.
        Set<Long> invoiceCurrencySet = invoiceInfo.stream().map(invoiceEntry -> {
            DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
            if (invoiceCurrency == null) {
                return 0L;
            } else {
                return (Long) invoiceCurrency.getPkValue();
            }
        }).collect(Collectors.toSet());
        // The list is non-empty at this point, so a size other than 1 means the invoices use more
        // than one currency; currencies 1 and 2 give {1, 2} and an error.
        if (invoiceCurrencySet.size() != 1) {
            addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
            return;
        }
        Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
        // Objects.equals also covers a null row currency, which then never matches and adds the
        // message.
        if (!Objects.equals(tripExpenseCurrency, invoiceCurrencyId)) {
            addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
            return;
        }
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 获取分录费用明细的来源
        String itemFrom = detailExpense.getString("itemfrom");
        // Only these three sources, compared case-insensitively, require an invoice number; any
        // other or null source returns true.
        if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), itemFrom) || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), itemFrom) || StringUtils.equalsIgnoreCase(ItemFrom.EntryImport.getValue(), itemFrom)) {
            String invoiceNo_entry = detailExpense.getString("invoiceno_entry");
            if (StringUtils.isBlank(invoiceNo_entry)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // Both indices are 0-based and shown as 1-based, so rowIndex 0 in trip 1 reads as trip 1,
        // row 1, joined with a full-width comma.
        String fmt = String.format(ResManager.loadKDString("第%s行差旅明细需要导入发票或关联发票。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin"), rowIndex + 1);
        String tripInfo = String.format(ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin"), parentIndex + 1);
        fmt = tripInfo.concat("，").concat(fmt);
        this.addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        String fmt = String.format(ResManager.loadKDString("第%s行差旅明细币种与发票信息币种不一致，请修改。", "TripReimSubmitCheckInvoiceValidator_4", "fi-er-opplugin"), rowIndex + 1);
        String tripInfo = String.format(ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin"), parentIndex + 1);
        fmt = tripInfo.concat("，").concat(fmt);
        // The caller's errorLevel is passed through, so this mismatch can be reported at a level
        // other than error, unlike addErrorMessage above.
        this.addMessage(dataEntity, String.format(fmt, rowIndex + 1), errorLevel);
    }
}
