/*
 * Carries one invoice's write-back values from a bill to the billing pool. Every setter returns
 * this, so calls can be chained, for example new
 * BillingWrtieBackArgs().setBillingid(id).settEntryid(entryId). BillingPoolAPI.execWriteOff reads
 * the billing id, entry id, amounts, bill identifiers, operation type, reasons and two flags
 * through the getters.
 */
package kd.fi.er.business.billingpool.model;

import java.math.BigDecimal;

/**
 * 单据回写账单池的一条发票：账单池记录、单据与发票分录、使用金额与抵扣
 */
public class BillingWrtieBackArgs {

    /**
     * Id of the billing-pool record to update; when it is null the write-back skips this argument.
     */
    private Long billingid;
    private Long currency;
    /**
     * Stored as usedamount on the matching voucher row, then summed with the other rows into the
     * record's used total.
     */
    private BigDecimal poolreimburseamount;
    /**
     * Copied to the record's offsetamount, overwriting the previous value.
     */
    private BigDecimal offsetamount;
    /**
     * Copied to the record's inoutamount, overwriting the previous value.
     */
    private BigDecimal inoutamount;
    private String billno;
    /**
     * Written to the voucher row's entityid.
     */
    private String entityType;
    /**
     * Written to the voucher row's operatetype.
     */
    private String operateType;
    /**
     * Bill id, written to the voucher row's relbillid as a string.
     */
    private Long tid;
    /**
     * Invoice entry id; it selects the voucher row through relentryid and must not be null when
     * the record is found.
     */
    private Long entryid;
    private Long creator;
    private boolean offset_invoice;
    /**
     * Copied to the record's ismutilreimburse flag.
     */
    private boolean mutilreimburse;
    /**
     * Copied to the record's issmallreim flag.
     */
    private boolean smallReimburse;
    private boolean excessreim;
    private Long accountOrg;
    /**
     * Copied to the record's reasonfortransferout.
     */
    private String reasonfortransferout;
    private String nodeductionreason;

    public Long getBillingid() {
        return billingid;
    }

    public BillingWrtieBackArgs setBillingid(Long billingid) {
        this.billingid = billingid;
        return this;
    }

    public BillingWrtieBackArgs setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public BigDecimal getPoolreimburseamount() {
        return poolreimburseamount;
    }

    public BillingWrtieBackArgs setPoolreimburseamount(BigDecimal poolreimburseamount) {
        this.poolreimburseamount = poolreimburseamount;
        return this;
    }

    public BigDecimal getOffsetamount() {
        return offsetamount;
    }

    public BillingWrtieBackArgs setOffsetamount(BigDecimal offsetamount) {
        this.offsetamount = offsetamount;
        return this;
    }

    public BigDecimal getInoutamount() {
        return inoutamount;
    }

    public BillingWrtieBackArgs setInoutamount(BigDecimal inoutamount) {
        this.inoutamount = inoutamount;
        return this;
    }

    public String getBillno() {
        return billno;
    }

    public BillingWrtieBackArgs setBillno(String billno) {
        this.billno = billno;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public BillingWrtieBackArgs setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getOperateType() {
        return operateType;
    }

    public BillingWrtieBackArgs setOperateType(String operateType) {
        this.operateType = operateType;
        return this;
    }

    public Long getTid() {
        return tid;
    }

    public BillingWrtieBackArgs setTid(Long tid) {
        this.tid = tid;
        return this;
    }

    public Long getEntryid() {
        return entryid;
    }

    /**
     * Chained setter for entryid, which getEntryid returns.
     */
    public BillingWrtieBackArgs settEntryid(Long entryid) {
        this.entryid = entryid;
        return this;
    }

    public BillingWrtieBackArgs setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public BillingWrtieBackArgs setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
        return this;
    }

    public boolean isMutilreimburse() {
        return mutilreimburse;
    }

    public BillingWrtieBackArgs setMutilreimburse(boolean mutilreimburse) {
        this.mutilreimburse = mutilreimburse;
        return this;
    }

    public boolean isSmallReimburse() {
        return smallReimburse;
    }

    public BillingWrtieBackArgs setSmallReimburse(boolean smallReimburse) {
        this.smallReimburse = smallReimburse;
        return this;
    }

    public BillingWrtieBackArgs setExcessreim(boolean excessreim) {
        this.excessreim = excessreim;
        return this;
    }

    public BillingWrtieBackArgs setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
        return this;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public BillingWrtieBackArgs setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
        return this;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public BillingWrtieBackArgs setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
        return this;
    }
}
