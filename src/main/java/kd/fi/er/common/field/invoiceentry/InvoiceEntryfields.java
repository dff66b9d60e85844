package kd.fi.er.common.field.invoiceentry;

import java.util.Arrays;
import java.util.List;

/**
 * 单据发票分录（invoiceentry）的字段
 */
public class InvoiceEntryfields {

    private static final InvoiceEntryfields INSTANCE = new InvoiceEntryfields();

    public static InvoiceEntryfields getInstance() {
        return INSTANCE;
    }

    public List<String> getAllFiedName() {
        return Arrays.asList("invoiceentry", "invoiceno", "invoicecurrency", "totalamount", "taxamount_invoice",
                "buyername", "buyertaxno", "personalinvoice", "passverifybuyername", "passverifybuyertaxno");
    }
}
