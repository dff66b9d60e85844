package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像服务
 */
public class ImageServiceHelper {

    /** 单据在公司下配置的影像打印模板（er_imagetplcfg 的 billentity、company、printtpl） */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String entity, Long companyId) {
        DynamicObject config = QueryServiceHelper.queryOne("er_imagetplcfg", "printtpl",
                new QFilter[]{new QFilter("billentity", "=", entity), new QFilter("company", "=", companyId)});
        return config == null ? null : config.getString("printtpl");
    }
}
