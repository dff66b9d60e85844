package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** 费用报销的通用方法 */
public class ErCommonUtils {

    /** 数据的主键，数据为空时为 null */
    public static Long getPk(DynamicObject obj) {
        return obj == null ? null : obj.getLong("id");
    }

    /** 某年第 quarter 季度的起止日期：start、end */
    public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {
        Map<String, LocalDate> period = new HashMap<>(2);
        LocalDate start = LocalDate.of(year, quarter * 3 - 2, 1);
        period.put("start", start);
        period.put("end", start.plusMonths(3).minusDays(1));
        return period;
    }
}
