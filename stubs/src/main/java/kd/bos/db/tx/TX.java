// Stand-in for the host platform's transactions; the in-memory store has none, so a new transaction is a handle that only records a rollback mark.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
