package kd.fi.er.business.invoicecloud.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据头的发票状态
 */
public class HeadInvoiceStatusUtil {

    /** 影像扫描方式：无需发票或全部为电子发票时无需扫描（2），否则需扫描（1） */
    public static void needScanSetting(DynamicObject bill) {
        bill.set("needimagescan", bill.getBoolean("noinvoice") || bill.getBoolean("is_all_einvoice") ? "2" : "1");
    }
}
