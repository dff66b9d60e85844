/*
 * Applies the shared invoice checks to a bill whose rows live in "entryentity". The company
 * parameter is read from "appliercompany", and the buyer title is checked against "company". Empty
 * overrides remove the required-invoice and unbound-invoice checks, so the always-true row gates
 * here are never used. Only the image template, currency, amount and title checks take effect. The
 * currency check compares the bill header currency with the currencies of the non-auto invoice
 * info linked to each row.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.model.DetailExpenseModel;

public class CheckingPaySubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    @Override
    public String getCostCompanyField() {
        return "company";
    }

    @Override
    public String getCompanyField() {
        return "appliercompany";
    }

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.CheckingPayBill;
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Each entry row becomes one model, using its position as the row index and a fixed parent
        // index of -1.
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("entryentity");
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
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        // One header currency is compared for every row, because rows here carry no currency of
        // their own.
        DynamicObject currency = billObject.getDynamicObject("currency");
        long currencyId = (Long) currency.getPkValue();

        // Invoice info is looked up by the row's primary key, which must be a Long.
        List<DynamicObject> invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long)detailExpense.getPkValue());
        // A missing invoice currency maps to 0L, so it counts as its own value. For example,
        // currencies {1, 1} collapse to {1} and are compared with the header, while {1, missing}
        // become {1, 0}, size 2, and give a message.
        Set<Long> invoiceCurrencySet = invoiceInfo.stream()
                .map(invoiceEntry -> {
                    DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
                    if (invoiceCurrency == null) {
                        return 0L;
                    }
                    return (Long) invoiceCurrency.getPkValue();
                })
                .collect(Collectors.toSet());

        // Rows with no linked invoice info produce no currency message.
        if(invoiceInfo != null && !invoiceInfo.isEmpty()){
            if (invoiceCurrencySet.size() != 1) {
                addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                return;
            } else {
                Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
                // The primitive header id is boxed, so Objects.equals compares numeric values of
                // the same Long type.
                if (!Objects.equals(currencyId, invoiceCurrencyId)) {
                    addCurrencyErrorMessage(dataEntity, billObject, errorLevel, rowIndex, parentIndex);
                    return;
                }
            }

        }
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    /**
     * The empty body turns off the required-invoice check for this bill, together with the row
     * gates and addErrorMessage that it would call.
     */
    @Override
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
    }

    /**
     * The empty body turns off the check for invoices not tied to a row.
     */
    @Override
    protected void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {
        String fmt = ResManager.loadKDString("第%s行结算单关联信息币种与发票信息币种不一致，请修改。", "CheckingPaySubmitCheckInvoiceValidator_0", "fi-er-opplugin");
        // The message uses a 1-based row number: rowIndex 0 is reported as row 1. The level comes
        // from the currency parameter, so it may be an error or a warning.
        addMessage(dataEntity, String.format(fmt, rowIndex + 1), errorLevel);
    }
}
