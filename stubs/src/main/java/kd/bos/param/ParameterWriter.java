/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** System parameters kept per app, org and view type; readable again through getSystemParameter. */
public class ParameterWriter {
    private static final Map<String, String> PARAMETERS = new ConcurrentHashMap<>();

    private static String key(AppParam appParam) {
        return appParam.getAppId() + "|" + appParam.getOrgId() + "|" + appParam.getViewType();
    }

    public static void saveSystemParameter(AppParam appParam, String json) {
        PARAMETERS.put(key(appParam), json);
    }

    public static String getSystemParameter(AppParam appParam) {
        return PARAMETERS.get(key(appParam));
    }

    public static void reset() {
        PARAMETERS.clear();
    }
}
