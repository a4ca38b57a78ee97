// Stand-in for the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    void info(String message);

    void error(String message, Throwable t);
}
