/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo logInfo);
}
