package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * 单据关联追踪
 */
public class BotpDrawServiceUtil {

    /** 每张单据直接上游的单据节点，按单据主键 */
    public static Map<Long, List<downNodeBill>> getDirectTrackUpBills(String entityNumber, Long[] billIds) {
        Map<Long, List<downNodeBill>> result = new TreeMap<>();
        for (Long billId : billIds) {
            List<downNodeBill> nodes = new ArrayList<>();
            for (Map.Entry<String, HashSet<Long>> source : BFTrackerServiceHelper.findSourceBills(entityNumber, new Long[]{billId}).entrySet()) {
                source.getValue().forEach(pk -> nodes.add(new downNodeBill(EntityMetadataCache.loadMainTableDefine(source.getKey()), pk)));
            }
            result.put(billId, nodes);
        }
        return result;
    }
}
