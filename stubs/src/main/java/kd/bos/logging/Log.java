// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
