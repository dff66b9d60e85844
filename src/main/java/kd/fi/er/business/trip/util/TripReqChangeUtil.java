/*
 * Expands a fixed table of change-history field names into a lookup from each history field to its
 * trip field.
 */
package kd.fi.er.business.trip.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 出差申请变更
 */
public class TripReqChangeUtil {

    /** 出差历史转换规则（预置）：变更历史字段 -> 行程字段 */
    private static final String[][] TRIP_HISTORY_MAPPING = {{"tripchangehistoryentry.seq", "seq"}, {"hisfrom", "from"},
            {"histo", "to"}, {"hisstartdate", "startdate"}, {"hisenddate", "enddate"}, {"hisvehicle", "vehicle"},
            {"histripamount", "tripamount"}, {"histripaccappamount", "tripaccappamount"}, {"histravelers", "travelers"}};

    /** 出差历史转换规则的字段映射：变更历史字段 -> 行程字段 */
    public static Map<String, String> getTriphistoryMappingresult() {
        // LinkedHashMap keeps the table order. A new map is built on each call, so edits by
        // callers never touch the constant table.
        Map<String, String> mapping = new LinkedHashMap<>();
        for (String[] pair : TRIP_HISTORY_MAPPING) {
            mapping.put(pair[0], pair[1]);
        }
        return mapping;
    }
}
