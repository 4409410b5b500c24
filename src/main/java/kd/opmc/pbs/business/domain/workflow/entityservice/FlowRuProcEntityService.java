/*
 * A singleton that loads one pbs_flowruproc record by primary key through a shared
 * HRBaseServiceHelper; the instance and its helper are created once, at class load.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行实体服务
 */
public class FlowRuProcEntityService {

    private static final FlowRuProcEntityService INSTANCE = new FlowRuProcEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowruproc");

    public static FlowRuProcEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryRuProcByPk(Long procId) {
        return helper.loadSingle(procId);
    }
}
