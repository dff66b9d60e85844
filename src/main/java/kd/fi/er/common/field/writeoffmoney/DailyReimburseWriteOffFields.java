/*
 * Supplies the field keys of the expense reimbursement bill's write-off entry, so the inherited
 * getAllFiedName returns [writeoffmoney, loancurrency, accloanamount, curraccloanamount]; one
 * shared instance serves all callers.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 费用报销单的冲借款分录（writeoffmoney）字段
 */
public class DailyReimburseWriteOffFields extends WriteOffFields {

    private static final DailyReimburseWriteOffFields INSTANCE = new DailyReimburseWriteOffFields();

    public static DailyReimburseWriteOffFields getInstance() {
        return INSTANCE;
    }

    @Override
    public String getEntryName() {
        return "writeoffmoney";
    }

    @Override
    public String getLoanCurrency() {
        return "loancurrency";
    }

    @Override
    public String getWriteOffAmount() {
        // Original-currency write-off amount; the local-currency one follows.
        return "accloanamount";
    }

    @Override
    public String getWriteOffCurrAmount() {
        return "curraccloanamount";
    }
}
