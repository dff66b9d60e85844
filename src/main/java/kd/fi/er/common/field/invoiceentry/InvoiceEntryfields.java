/*
 * Shared single instance that lists the invoice entry key, invoiceentry, followed by its sixteen
 * field keys.
 */
package kd.fi.er.common.field.invoiceentry;

import java.util.Arrays;
import java.util.List;

/**
 * 发票明细分录的字段
 */
public class InvoiceEntryfields {

    private static final InvoiceEntryfields INSTANCE = new InvoiceEntryfields();

    public static InvoiceEntryfields getInstance() {
        return INSTANCE;
    }

    public List<String> getAllFiedName() {
        // Builds a new fixed-size list on each call, so callers cannot change what later calls
        // return.
        return Arrays.asList("invoiceentry", "invoiceno", "invoicecode", "invoicetype", "invoicedate", "invoicecurrency",
                "invoicestatus", "invoiceid", "totalamount", "offsetamount", "invoiceischange", "taxamount_invoice",
                "buyername", "buyertaxno", "personalinvoice", "passverifybuyername", "passverifybuyertaxno");
    }
}
