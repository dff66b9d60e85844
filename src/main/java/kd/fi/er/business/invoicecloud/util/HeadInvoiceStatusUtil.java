/*
 * Sets a bill's image scan mode from its invoice flags.
 */
package kd.fi.er.business.invoicecloud.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据头发票状态
 */
public class HeadInvoiceStatusUtil {

    /** 影像扫描方式：无发票或全为电子发票时无需扫描（2），否则需扫描（1） */
    public static void needScanSetting(DynamicObject bill) {
        boolean noScan = bill.getBoolean("noinvoice") || bill.getBoolean("is_all_einvoice");
        // For example, noinvoice false with is_all_einvoice true gives "2".
        bill.set("needimagescan", noScan ? "2" : "1");
    }
}
