/*
 * An immutable entry that pairs a generated pool record, by its id and bill number, with the
 * source bill id and invoice entry id it came from. PoolResultModel carries a list of these.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 新生成的账单池记录与其来源单据、发票分录
 */
public class PoolRelation {

    private final Long billId;
    private final Long entryId;
    private final Long poolId;
    private final String poolBillNo;

    public PoolRelation(Long billId, Long entryId, Long poolId, String poolBillNo) {
        this.billId = billId;
        this.entryId = entryId;
        this.poolId = poolId;
        this.poolBillNo = poolBillNo;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getPoolId() {
        return poolId;
    }

    public String getPoolBillNo() {
        return poolBillNo;
    }
}
