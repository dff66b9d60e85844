// Stand-in for the host platform's source/target bill tracking queries, over the "botp_bfrelation" records
// (sbillid, sentryid, stableid, tentity, tbillid, tentryid); a table id names its entity in "botp_tabledefine" (id, entitykey).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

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

    /** The target rows made from the rows of the given bills. */
    public static List<BFRow> loadTargetRowIds(String entity, Long[] billIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        Long tableId = new TableDefine(entity).getTableId();
        for (DynamicObject link : Store.find("botp_bfrelation", new QFilter("stableid", "=", tableId), new QFilter("sbillid", "in", billIds))) {
            rows.add(new BFRow(new BFRowId(tableId, link.getLong("sbillid"), link.getLong("sentryid")),
                    new BFRowId(new TableDefine(link.getString("tentity")).getTableId(), link.getLong("tbillid"), link.getLong("tentryid"))));
        }
        return rows;
    }

    /** The target rows made directly from each of the given bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (BFRow row : loadTargetRowIds(entity, billIds, null)) {
            result.computeIfAbsent(row.getSId().getBillId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }
}
