/*
 * Finds, for each bill id, the bills directly linked downstream or upstream by the bill tracking
 * service. It flattens the service's entity-to-ids map into downNodeBill entries.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.common.BotpPO.downNodeBill;
import java.util.HashMap;
import java.util.TreeMap;
import kd.bos.entity.EntityMetadataCache;

/**
 * 单据上下游关系：每张单据直接关联的下游或上游单据
 */
public class BotpDrawServiceUtil {

    public static Map<Long, List<downNodeBill>> getDirectTrackDownBills(String entity, Long[] ids) {
        // The tracker is queried once per id. LinkedHashMap keeps the id order, and a repeated id
        // overwrites its earlier entry.
        Map<Long, List<downNodeBill>> result = new LinkedHashMap<>();
        for (Long id : ids) {
            result.put(id, nodes(BFTrackerServiceHelper.findTargetBills(entity, new Long[]{id})));
        }
        return result;
    }

    public static Map<Long, List<downNodeBill>> getDirectTrackUpBills(String entity, Long[] ids) {
        Map<Long, List<downNodeBill>> result = new LinkedHashMap<>();
        for (Long id : ids) {
            result.put(id, nodes(BFTrackerServiceHelper.findSourceBills(entity, new Long[]{id})));
        }
        return result;
    }

    private static List<downNodeBill> nodes(Map<String, HashSet<Long>> bills) {
        List<downNodeBill> nodes = new ArrayList<>();
        // Each entity and pk pair becomes one node whose table is built from the entity number.
        bills.forEach((entity, pks) -> pks.forEach(pk -> nodes.add(new downNodeBill(pk, new TableDefine(entity)))));
        return nodes;
    }
}
