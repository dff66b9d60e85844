package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准配置：er_stdconfig 中按 key 保存的值
 */
public class ErStdConfig {

    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /** 立项单关联方式：2 按可用金额控制，3 不控制，其他按未付金额控制 */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbill.related");
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** 发票是否必须关联费用明细 */
    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("invoice.mustWithExpense");
    }

    /** 保存时是否调用影像 */
    public static boolean isSaveInvokeImage() {
        return Boolean.parseBoolean(get("isSaveInvokeImage"));
    }
}
