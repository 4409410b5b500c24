/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;

/** Permissions from the grants held in the store (entity perm_grant: user, app, entity, permitem). */
public class PermissionServiceHelper {
    private static boolean granted(long userId, String app, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("permitem", "=", permItem);
        if (app != null) {
            filter.and("app", "=", app);
        }
        if (entity != null) {
            filter.and("entity", "=", entity);
        }
        return !DataStore.query("perm_grant", new QFilter[]{filter}, null).isEmpty();
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        return granted(userId, null, null, adminType.name());
    }

    public static boolean hasNewPermission(long userId, String appId, String entity) {
        return granted(userId, appId, entity, "new");
    }

    /** 1 when the user holds the permission item on the app's entity, else 0. */
    public static int checkPermission(long userId, String appId, String entity, String permItemId) {
        return granted(userId, appId, entity, permItemId) ? 1 : 0;
    }
}
