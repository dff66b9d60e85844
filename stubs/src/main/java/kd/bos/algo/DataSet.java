// Stand-in for the host platform's data set: the rows of a query, in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row> {

    private final DynamicObjectCollection rows;
    private Iterator<Row> cursor;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** Whether a row is left for next. */
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    /** The next row, read one after another. */
    public Row next() {
        hasNext();
        return cursor.next();
    }

    /** The rows with only the named fields. */
    public DataSet select(String fields) {
        DynamicObjectCollection selected = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            DynamicObject out = selected.addNew();
            for (String field : fields.split(",")) {
                out.set(field.trim(), row.get(field.trim()));
            }
        }
        return new DataSet(selected);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).collect(Collectors.toList()).iterator();
    }
}
