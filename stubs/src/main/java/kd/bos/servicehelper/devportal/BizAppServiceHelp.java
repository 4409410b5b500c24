/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Apps are records of entity bos_devportal_bizapp (number). */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        List<DynamicObject> apps = DataStore.query("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", number)}, null);
        return apps.isEmpty() ? null : String.valueOf(apps.get(0).getPkValue());
    }
}
