// Stand-in for the invoice cloud client factory: the service of the enabled "er_invoicecloudprovider" ("kingdee" when none is), kept until cleared.
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.InvoiceService;

public class InvoiceServiceFactory {

    private static InvoiceService bean;

    public static synchronized void clearInvoiceServiceBean() {
        bean = null;
    }

    public static synchronized InvoiceService getInvoiceService() {
        if (bean == null) {
            List<DynamicObject> providers = Store.find("er_invoicecloudprovider", new QFilter("enable", "=", Boolean.TRUE));
            bean = new InvoiceService(providers.isEmpty() ? "kingdee" : providers.get(0).getString("number"));
        }
        return bean;
    }
}
