// Stand-in for the host platform's data set: the rows of a query, read one after another.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row> {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }
}
