// Stand-in of the kd.bos platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable e);

    void error(String message, Object... args);
}
