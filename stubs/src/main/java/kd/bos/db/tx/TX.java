// Stand-in for the host platform's transactions. The in-memory store has none: a new transaction is a handle
// that only records whether it was marked for rollback.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
