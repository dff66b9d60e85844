package kd.fi.er.common.utils;

import java.util.List;

/** 通用小工具 */
public class Er {

    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
