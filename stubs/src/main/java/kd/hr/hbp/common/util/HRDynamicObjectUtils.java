/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HRDynamicObjectUtils {
    /** Copies the values of the properties both objects have, except the ignored ones. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Object o : source.getDynamicObjectType().getProperties()) {
            String name = ((DynamicProperty) o).getName();
            if (target.containsProperty(name) && (ignoreKeys == null || !ignoreKeys.contains(name))) {
                target.set(name, source.get(name));
            }
        }
    }
}
