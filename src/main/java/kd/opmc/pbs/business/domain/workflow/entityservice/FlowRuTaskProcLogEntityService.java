/*
 * A singleton that pairs a bulk load by primary keys with a bulk save for pbs_flowrutaskproclog.
 * Callers can load logs, change them and write them back through the same helper.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行任务处理日志实体服务
 */
public class FlowRuTaskProcLogEntityService {

    private static final FlowRuTaskProcLogEntityService INSTANCE = new FlowRuTaskProcLogEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrutaskproclog");

    public static FlowRuTaskProcLogEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return helper.loadDynamicObjectArray(pks);
    }

    public void save(DynamicObject[] procLogs) {
        helper.save(procLogs);
    }
}
