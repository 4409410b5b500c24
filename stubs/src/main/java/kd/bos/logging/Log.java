/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
