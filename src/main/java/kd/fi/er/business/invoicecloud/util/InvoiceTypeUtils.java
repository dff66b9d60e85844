/*
 * Loads every invoice type as an id and number pair.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/**
 * 发票类型
 */
public class InvoiceTypeUtils {

    /** 全部发票类型 */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        List<InvoiceTypeModel> models = new ArrayList<>();
        // No filter is passed, so the list holds one model per returned row and is rebuilt on each
        // call.
        for (DynamicObject type : QueryServiceHelper.query("er_invoicetype", "id,number", null)) {
            models.add(new InvoiceTypeModel(type.getLong("id"), type.getString("number")));
        }
        return models;
    }
}
