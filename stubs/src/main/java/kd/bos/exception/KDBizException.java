// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    /** The code's text, then its message pattern filled with the arguments. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + String.format(errorCode.getMessage(), args));
    }

    public String getStackTraceMessage() {
        java.io.StringWriter out = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
