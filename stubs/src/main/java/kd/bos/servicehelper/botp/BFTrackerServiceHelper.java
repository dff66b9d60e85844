// Stand-in for the host platform's source/target bill tracking queries, over the "botp_bfrelation" records
// (sbillid, stableid, tentity, tbillid); a table id names its entity in "botp_tabledefine" (id, entitykey).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** The source bills of the bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject relation : Store.find("botp_bfrelation", new QFilter("tentity", "=", entity), new QFilter("tbillid", "in", ids))) {
            DynamicObject table = Store.load("botp_tabledefine", relation.get("stableid"));
            if (table != null) {
                result.computeIfAbsent(table.getString("entitykey"), k -> new HashSet<>()).add(relation.getLong("sbillid"));
            }
        }
        return result;
    }

    /** The bills drawn from the bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject relation : Store.find("botp_bfrelation", new QFilter("sbillid", "in", ids))) {
            DynamicObject table = Store.load("botp_tabledefine", relation.get("stableid"));
            if (table != null && entity.equals(table.getString("entitykey"))) {
                result.computeIfAbsent(relation.getString("tentity"), k -> new HashSet<>()).add(relation.getLong("tbillid"));
            }
        }
        return result;
    }
}
