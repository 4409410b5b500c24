/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

/** Data locks: one holder (a user) per entity, operation and record. */
public class MutexHelper {
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static void reset() {
        LOCKS.clear();
    }

    private static String key(String entity, String operation, Object pk) {
        return entity + "|" + operation + "|" + pk;
    }

    public static boolean require(String entity, Object pk, String operation, boolean isStrict, StringBuilder errorMsg) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(key(entity, operation, pk), user);
        if (holder != null && holder != user) {
            errorMsg.append(ResManager.loadKDString("数据已被用户{0}锁定，请稍后再试。", "MutexHelper_0", "bos-mutex", holder));
            return false;
        }
        return true;
    }

    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errorMsg) {
        return require(lockInfo.getEntityKey(), lockInfo.getDataObjId(), lockInfo.getOperationKey(), lockInfo.isStrict(), errorMsg);
    }

    public static boolean release(String entity, String operation, String pk) {
        return LOCKS.remove(key(entity, operation, pk)) != null;
    }
}
