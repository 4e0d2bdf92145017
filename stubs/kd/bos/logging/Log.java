package kd.bos.logging;

/**
 * Stand-in for the host platform's log.
 */
public interface Log {

    void error(String message);

    void error(String message, Throwable e);
}
