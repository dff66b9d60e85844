// Stand-in for the host platform's source/target bill tracking: the links are "botp_billtracker" records in the
// store (sentity, sbillid, sentryid, tentity, tbillid, tentryid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    /** The target rows made directly from each of the given bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (BFRow row : loadTargetRowIds(entity, billIds, null)) {
            result.computeIfAbsent(row.getSId().getBillId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /** The bills that the given bills were made from, by entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return links("tentity", "tbillid", "sentity", "sbillid", entity, billIds);
    }

    /** The bills made from the given bills, by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return links("sentity", "sbillid", "tentity", "tbillid", entity, billIds);
    }

    /** The target rows made from the rows of the given bills. */
    public static List<BFRow> loadTargetRowIds(String entity, Long[] billIds, OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : Store.find("botp_billtracker", new QFilter("sentity", "=", entity), new QFilter("sbillid", "in", Arrays.asList(billIds)))) {
            rows.add(new BFRow(new BFRowId(new TableDefine(entity).getTableId(), link.getLong("sbillid"), link.getLong("sentryid")),
                    new BFRowId(new TableDefine(link.getString("tentity")).getTableId(), link.getLong("tbillid"), link.getLong("tentryid"))));
        }
        return rows;
    }

    private static Map<String, HashSet<Long>> links(String fromEntity, String fromId, String toEntity, String toId, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : Store.find("botp_billtracker", new QFilter(fromEntity, "=", entity), new QFilter(fromId, "in", Arrays.asList(billIds)))) {
            result.computeIfAbsent(link.getString(toEntity), k -> new HashSet<>()).add(link.getLong(toId));
        }
        return result;
    }
}
