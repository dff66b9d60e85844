package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据影像配置
 */
public class ImageServiceHelper {

    /** 公司为该单据配置的影像打印模板编号，取自 er_imagetplconfig；未配置时为 null */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String entity, Long companyId) {
        DynamicObject config = QueryServiceHelper.queryOne("er_imagetplconfig", "printtpl", new QFilter[]{
                new QFilter("billtype", "=", entity), new QFilter("org", "=", companyId)});
        return config == null ? null : config.getString("printtpl");
    }
}
