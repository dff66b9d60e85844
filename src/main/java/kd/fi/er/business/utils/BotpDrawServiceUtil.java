package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * 单据关联查询
 */
public class BotpDrawServiceUtil {

    /** 每张单据直接关联的上游单据 */
    public static Map<Long, List<downNodeBill>> getDirectTrackUpBills(String entity, Long[] pks) {
        Map<Long, List<downNodeBill>> result = new HashMap<>();
        for (Long pk : pks) {
            List<downNodeBill> sources = new ArrayList<>();
            BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk}).forEach((sourceEntity, ids) ->
                    ids.forEach(id -> sources.add(new downNodeBill(id, new TableDefine(sourceEntity)))));
            result.put(pk, sources);
        }
        return result;
    }
}
