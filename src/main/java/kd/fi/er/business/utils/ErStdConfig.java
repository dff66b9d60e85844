package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 标准配置（er_stdconfig 的 key/value） */
public class ErStdConfig {

    /** 导入额度时是否允许覆盖已审核的额度数据 */
    public static boolean getIsCoverAuditForReimburseAmount() {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value",
                new QFilter[]{new QFilter("key", "=", "isCoverAuditForReimburseAmount")});
        return config != null && "true".equalsIgnoreCase(config.getString("value"));
    }
}
