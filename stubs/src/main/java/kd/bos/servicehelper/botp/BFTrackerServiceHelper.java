// Stand-in for the host platform's source/target bill tracking over links kept in the store (botp_bflink).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/** Links are botp_bflink records: sourceentity, sourceid, targetentity, targetid. */
public class BFTrackerServiceHelper {

    /** The bills that the given bills were drawn from directly, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return links("target", "source", entity, ids);
    }

    /** The bills drawn directly from the given bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return links("source", "target", entity, ids);
    }

    private static Map<String, HashSet<Long>> links(String from, String to, String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        QFilter filter = new QFilter(from + "entity", "=", entity).and(from + "id", "in", ids);
        for (DynamicObject link : Store.find("botp_bflink", filter)) {
            result.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
        }
        return result;
    }
}
