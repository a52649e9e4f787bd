package kd.bos.logging;

/** Stand-in for the host platform: loggers that print to standard error. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            private void print(String level, String msg, Object[] args) {
                StringBuilder out = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    int at = out.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    out.replace(at, at + 2, String.valueOf(arg));
                }
                System.err.println("[" + level + "] " + name + ": " + out);
            }
        };
    }
}
