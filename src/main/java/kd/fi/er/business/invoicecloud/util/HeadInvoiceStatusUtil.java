package kd.fi.er.business.invoicecloud.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据头的发票状态
 */
public class HeadInvoiceStatusUtil {

    /** 全是电子发票时无需扫描影像；有纸质发票且单据有票时需要扫描 */
    public static void needScanSetting(DynamicObject bill) {
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        boolean allElectronic = !invoices.isEmpty() && invoices.stream().allMatch(invoice -> invoice.getBoolean("iseinvoice"));
        bill.set("is_all_einvoice", allElectronic);
        bill.set("needimagescan", !bill.getBoolean("noinvoice") && !invoices.isEmpty() && !allElectronic);
    }
}
