/*
 * Joins values into one string with a separator.
 */
package kd.fi.er.common.utils;

import java.util.List;
import java.util.Collection;
import java.util.stream.Collectors;

/** 通用小工具 */
public class Er {

    /**
     * A List<String> argument binds to this overload, the more specific one. Any other collection
     * uses the next overload, which turns each element into text with String.valueOf.
     */
    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }

    public static String join(Collection<?> values, String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
