package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 影像
 */
public class ImageServiceHelper {

    /** 公司为该单据配置的影像打印模板（er_image_tpl），未配置时为空 */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long companyId) {
        DynamicObject tpl = QueryServiceHelper.queryOne("er_image_tpl", "print_tpl_entry.printtpl printtpl",
                new QFilter[]{new QFilter("createorg", "=", companyId), new QFilter("print_tpl_entry.entitymeta.number", "=", mainEntityId)});
        return tpl == null ? null : tpl.getString("printtpl");
    }
}
