// Stand-in for the host platform's tracked link between a source row and a target row.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
