/*
 * Tells whether a trip expense row has no trip area, returning true when triparea is null.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅标准校验
 */
public class TripStandardCheckUtil {

    /** 差旅明细的出差地域（triparea）为空 */
    public static boolean checkTripArea(DynamicObject entry) {
        return entry.get("triparea") == null;
    }
}
