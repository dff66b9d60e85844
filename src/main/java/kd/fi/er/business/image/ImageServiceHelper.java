/*
 * Looks up the image print template configured for a bill type within a company.
 */
package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据影像
 */
public class ImageServiceHelper {

    /** 单据类型在公司下配置的影像打印模板（er_imagetemplate），未配置时 null */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String entityId, Long companyId) {
        // The bill parameter is not read; only the entity id and the company filter the lookup.
        DynamicObject template = QueryServiceHelper.queryOne("er_imagetemplate", "printtplformnumber",
                new QFilter[]{new QFilter("billtype", "=", entityId), new QFilter("company", "=", companyId)});
        return template == null ? null : template.getString("printtplformnumber");
    }
}
