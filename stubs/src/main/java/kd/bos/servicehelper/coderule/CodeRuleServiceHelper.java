/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Code rules are records of entity bos_coderule (bizobject, enable). */
public class CodeRuleServiceHelper {
    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and("enable", "=", "1");
        return !DataStore.query("bos_coderule", new QFilter[]{filter}, null).isEmpty();
    }
}
