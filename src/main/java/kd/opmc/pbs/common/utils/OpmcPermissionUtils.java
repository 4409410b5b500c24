/*
 * Checks the current request user's permission item on an entity within an app. Only a result of
 * exactly 1 from PermissionServiceHelper counts as granted; any other value counts as denied.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限校验工具
 */
public class OpmcPermissionUtils {

    private OpmcPermissionUtils() {
    }

    /**
     * 当前用户是否拥有应用下该实体的权限项
     */
    public static boolean checkPermission(String appId, String entity, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, appId, entity, permItemId) == 1;
    }
}
