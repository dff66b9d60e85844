/*
 * Reads settings from the er_stdconfig key-value table. get returns the raw text or null, and each
 * named getter fixes one key with its own parsing and default. Boolean getters default to false
 * because Boolean.parseBoolean is true only for true, ignoring case, and is false for null.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准配置项（er_stdconfig 的 key、value）
 */
public class ErStdConfig {

    public static String get(String key) {
        // Every call queries the table; nothing is cached.
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    /** 发票须关联费用明细 */
    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("invoice.mustwithexpense");
    }

    /** 发票抵扣税额的回传方式：2 加转出金额，3 取发票税额，其他取抵扣税额（默认 1） */
    public static int getPostBackTeype() {
        String value = get("postbacktype");
        // Spaces are trimmed before parsing, and other non-numeric text throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? 1 : Integer.parseInt(value.trim());
    }

    /** 额度为零（没有额度）时仍按控制报错，即使额度只作提示。 */
    public static boolean quotaZeroIsCtrl() {
        return getBoolean("quota.zero.isctrl");
    }

    /** 导入额度时是否允许覆盖已审核的额度数据 */
    public static boolean getIsCoverAuditForReimburseAmount() {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value",
                new QFilter[]{new QFilter("key", "=", "isCoverAuditForReimburseAmount")});
        // Gives the same result as getBoolean would on this key.
        return config != null && "true".equalsIgnoreCase(config.getString("value"));
    }

    /** 是否启用采购合同集成报销合同：未启用时合同保存清空费用项目、项目类型和合同类型 */
    public static Boolean getPurcontractIscErcontract() {
        // The boolean is autoboxed, so the result is never null.
        return getBoolean("purcontractIscErcontract");
    }

    /** 保存时是否调用影像 */
    public static boolean isSaveInvokeImage() {
        return Boolean.parseBoolean(get("isSaveInvokeImage"));
    }

    /** 审核不通过时发票是否释放为未使用 */
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        return getBoolean("setinvoicestatusunusedwhenunsubmit");
    }

    /** 立项单关联方式：2 按可用金额控制，3 不控制，其他按未付金额控制 */
    public static String getApplyprojectbillRelated() {
        // The raw text is passed on, so a missing key gives null to the caller.
        return get("applyprojectbill.related");
    }
}
