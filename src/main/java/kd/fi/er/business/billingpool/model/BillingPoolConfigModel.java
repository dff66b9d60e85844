/*
 * Read-only view over one billing-pool configuration object. Each getter reads its field from the
 * wrapped object on every call, so later changes to that object show through.
 */
package kd.fi.er.business.billingpool.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公司的账单池配置（er_billingpoolconfig）
 */
public class BillingPoolConfigModel {

    /**
     * The constructor does not check for null; with a null config every getter throws.
     */
    private final DynamicObject config;

    public BillingPoolConfigModel(DynamicObject config) {
        this.config = config;
    }

    /** 是否允许手工新增 */
    public boolean canManualAdd() {
        return config.getBoolean("manualadd");
    }

    /** 是否允许导入 */
    public boolean canImport() {
        return config.getBoolean("canimport");
    }

    /** 控制级别：STRICT_CONTROL、TIP_CONTROL、NO_CONTROL */
    public String getCtlType() {
        return config.getString("ctltype");
    }

    /** 发票可报销的天数 */
    public int getPeriod() {
        return config.getInt("period");
    }

    /** 归集范围，见 PoolSyncRange */
    public String getRangOfSync() {
        return config.getString("rangofsync");
    }

    /** 跨年发票的截止月份 */
    public int getUpToMonth() {
        return config.getInt("uptomonth");
    }

    /** 是否允许跨年报销 */
    public boolean isCrossYear() {
        return config.getBoolean("crossyear");
    }

    /** 是否按发票类型的唯一条件查重 */
    public boolean isUniqueCon() {
        return config.getBoolean("uniquecon");
    }
}
