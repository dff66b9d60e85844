// Stand-in for the host platform's source/target bill tracking: the links are "botp_billtracker" records in the
// store (sentity, sbillid, sentryid, tentity, tbillid, tentryid).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** The bills that the given bills were made from, by entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return links("tentity", "tbillid", "sentity", "sbillid", entity, billIds);
    }

    /** The bills made from the given bills, by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return links("sentity", "sbillid", "tentity", "tbillid", entity, billIds);
    }

    private static Map<String, HashSet<Long>> links(String fromEntity, String fromId, String toEntity, String toId, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : Store.find("botp_billtracker", new QFilter(fromEntity, "=", entity), new QFilter(fromId, "in", Arrays.asList(billIds)))) {
            result.computeIfAbsent(link.getString(toEntity), k -> new HashSet<>()).add(link.getLong(toId));
        }
        return result;
    }
}
