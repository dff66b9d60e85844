package kd.fi.er.common.field.invoiceentry;

import java.util.Arrays;
import java.util.List;

/**
 * 发票分录（invoiceentry）的字段
 */
public class InvoiceEntryfields {

    private static final InvoiceEntryfields INSTANCE = new InvoiceEntryfields();

    public static InvoiceEntryfields getInstance() {
        return INSTANCE;
    }

    public List<String> getAllFiedName() {
        return Arrays.asList("invoiceentry", "invoiceentry.serialno", "invoiceentry.invoiceno", "invoiceentry.invoicetype",
                "invoiceentry.invoicefrom", "invoiceentry.invoicecurrency", "invoiceentry.totalamount", "invoiceentry.tax",
                "invoiceentry.buyername", "invoiceentry.buyertaxno", "invoiceentry.isexcessreim", "invoiceentry.excessdesc");
    }
}
