/*
 * Range values, each compared with a stored configuration string through equalRange.
 */
package kd.fi.er.business.billingpool.model;

/**
 * 单据发票纳入账单池的归集范围
 */
public enum PoolSyncRange {
    ALL("1"),
    MutilAndManual("2");

    private final String value;

    PoolSyncRange(String value) {
        this.value = value;
    }

    /**
     * The match is exact and case-sensitive; a null range gives false.
     */
    public boolean equalRange(String range) {
        return value.equals(range);
    }
}
