// Stand-in for the host platform's records under validation, found by entity key: the bills, or the rows of
// one of their entries (each row keeps its bill's index).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {

    private final String entityKey;
    private final ExtendedDataEntity[] bills;

    public ExtendedDataEntitySet(String entityKey, ExtendedDataEntity[] bills) {
        this.entityKey = entityKey;
        this.bills = bills;
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        if (key.equals(entityKey)) {
            return bills;
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            collect(bill.getDataEntity(), key, bill.getDataEntityIndex(), rows);
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }

    private static void collect(DynamicObject obj, String key, int index, List<ExtendedDataEntity> rows) {
        obj.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (name.equals(key)) {
                        rows.add(new ExtendedDataEntity(row, index));
                    }
                    collect(row, key, index, rows);
                }
            }
        });
    }
}
