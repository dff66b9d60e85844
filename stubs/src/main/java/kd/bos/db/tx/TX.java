// Stand-in for the host platform's transaction service.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * This is the same as required here; the host starts a separate transaction.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
