// Stand-in for the host platform's data set: the rows of a query, read once in order.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {

    private final Iterator<DynamicObject> rows;

    public DataSet(Iterable<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }
}
