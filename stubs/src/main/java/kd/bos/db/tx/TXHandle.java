// Stand-in for the host platform's transaction handle: on close after markRollback, the store goes back
// to what it held when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.rollback(snapshot);
        }
    }
}
