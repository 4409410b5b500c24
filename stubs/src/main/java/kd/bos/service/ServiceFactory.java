/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/** Hands out the host's services; the log service keeps its entries in memory. */
public class ServiceFactory {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();
    private static final ILogService LOG_SERVICE = LOGS::add;

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
