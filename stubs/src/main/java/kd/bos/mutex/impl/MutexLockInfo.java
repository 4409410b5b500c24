/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String groupId;
    private final String netCtrlId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String lockType;

    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityKey, String operationKey,
            boolean strict, String lockType) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.netCtrlId = netCtrlId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.lockType = lockType;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }
}
