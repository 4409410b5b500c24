/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.coderule.opplugin.util;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtil {
    /** The id of the object's main org field (org or createorg), as a string; null without one. */
    public static String getMainOrgId(DynamicObject dataEntity) {
        for (String field : new String[]{"org", "createorg"}) {
            if (dataEntity.containsProperty(field) && dataEntity.get(field) != null) {
                return String.valueOf(dataEntity.getLong(field + "_id"));
            }
        }
        return null;
    }
}
