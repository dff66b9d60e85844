// Stand-in for the host platform's logger factory: logs go to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            public void info(String format, Object... args) {
                info(String.format(format.replace("{}", "%s"), args));
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + " " + t);
            }

            public void error(String format, Object... args) {
                error(String.format(format.replace("{}", "%s"), args));
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }
        };
    }
}
