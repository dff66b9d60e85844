/*
 * Turns a throwable into its full stack-trace text by printing it into an in-memory writer and
 * returning the result as a string.
 */
package kd.fi.er.business.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息处理
 */
public class ErExceptionServiceHelper {

    /**
     * 异常的完整堆栈文本
     */
    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out, true));
        return out.toString();
    }
}
