/*
 * Singleton access to pbs_flowrutask records. It tells cooperation tasks (iscotask true) apart
 * from main tasks (iscotask false), reads tasks by id and saves them back. The shared helper is
 * created once with the instance.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行任务实体服务
 */
public class FlowRuTaskEntityService {

    private static final FlowRuTaskEntityService INSTANCE = new FlowRuTaskEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrutask");

    public static FlowRuTaskEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cooperation tasks hosted by any of the given main tasks, ordered by id,
     * selecting only the host task id, handler and status.
     */
    public DynamicObject[] loadCoopTasksByMainTaskIds(List<Long> mainTaskIds) {
        return helper.query("id,hosttask.id,handler,taskstatus", new QFilter[]{
                new QFilter("hosttask", "in", mainTaskIds).and(new QFilter("iscotask", "=", Boolean.TRUE))}, "id asc");
    }

    /**
     * Passes no sort order, so the row order is left to the helper.
     * FlowRuProcDomainService.dealSubmitTask uses this read before changing task statuses.
     */
    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return helper.query("id,taskstatus,handler", new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    /**
     * Returns the main tasks of the given run roles, ordered by id, including the time the status
     * last changed.
     */
    public DynamicObject[] queryMainTasksByRoleIds(List<Long> roleIds) {
        return helper.query("id,flowrurole,handler,taskstatus,updatestatustime", new QFilter[]{
                new QFilter("flowrurole", "in", roleIds).and(new QFilter("iscotask", "=", Boolean.FALSE))}, "id asc");
    }

    public void save(DynamicObject[] tasks) {
        helper.save(tasks);
    }
}
