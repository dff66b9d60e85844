// Stand-in for the host platform's id of one tracked bill row: its main table, bill and entry row.
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
