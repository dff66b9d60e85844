package kd.fi.er.business.trip.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差申请变更
 */
public class TripReqChangeUtil {

    /** 出差历史转换规则的字段映射：变更历史字段 -> 行程字段 */
    public static Map<String, String> getTriphistoryMappingresult() {
        Map<String, String> mapping = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("er_triphistorymapping", "targetfield,sourcefield", null)) {
            mapping.put(row.getString("targetfield"), row.getString("sourcefield"));
        }
        return mapping;
    }
}
