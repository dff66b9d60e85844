/*
 * Gives a throwable's class name and message, through toString().
 */
package kd.fi.er.common.utils;

/**
 * 异常信息
 */
public class ThrowableHelper {

    /** 异常类与消息 */
    public static String toString(Throwable throwable) {
        return throwable.toString();
    }
}
