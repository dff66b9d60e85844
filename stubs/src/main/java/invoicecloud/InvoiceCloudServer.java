// Stand-in for the invoice cloud's server: the invoices it holds and the bill each is used by, kept in the store
// as records of "invoicecloud_invoice" (serialno, invoiceno, billid).
package invoicecloud;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class InvoiceCloudServer {

    /** Frees the invoice from the bill it was used by; false when the cloud has no such invoice of that bill. */
    public static boolean unbind(String serialNo, Object billId) {
        List<DynamicObject> found = Store.find("invoicecloud_invoice", new QFilter("serialno", "=", serialNo), new QFilter("billid", "=", billId));
        for (DynamicObject invoice : found) {
            invoice.set("billid", null);
            Store.save(invoice);
        }
        return !found.isEmpty();
    }
}
