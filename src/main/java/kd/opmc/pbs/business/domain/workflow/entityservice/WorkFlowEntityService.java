/*
 * A singleton over pbs_workflow records, looked up by the definition process they belong to.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程实体服务
 */
public class WorkFlowEntityService {

    private static final WorkFlowEntityService INSTANCE = new WorkFlowEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_workflow");

    public static WorkFlowEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * Finds the workflows whose defproc is in the given set, returning the id, name and defproc so
     * that results can be matched back to each definition process.
     */
    public DynamicObject[] getWorkFlowsByDefProcId(Set<Long> defProcIds) {
        return helper.query("id,name,defproc", new QFilter[]{new QFilter("defproc", "in", defProcIds)});
    }
}
