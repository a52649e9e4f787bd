package kd.bos.logging;

/** Stand-in for the host platform: a logger; messages fill '{}' with the arguments in order. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
