/*
 * Submits run tasks by id. It loads them through FlowRuTaskEntityService, marks the open ones
 * finished with one shared timestamp, saves the whole batch and reports for each task whether it
 * was changed.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 流程运行领域服务
 */
public class FlowRuProcDomainService {

    private static final FlowRuProcDomainService INSTANCE = new FlowRuProcDomainService();

    public static FlowRuProcDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 重新处理任务的提交：待处理、处理中的任务置为已处理，返回任务id -> 是否处理成功
     * （isAsync：是否异步处理，此处均同步处理）
     */
    public Map<Long, Boolean> dealSubmitTask(List<Long> taskIds, Boolean isAsync) {
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByPks(taskIds);
        Date now = new Date();
        for (DynamicObject task : tasks) {
            String status = task.getString("taskstatus");
            // Only WAITING ("10") and PROCESSING ("20") count as open. A task already FINISHED or
            // EXPIRED keeps its status and time and is reported as false.
            boolean open = FlowRuTaskStatusEnum.WAITING.getCode().equals(status)
                    || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
            if (open) {
                task.set("taskstatus", FlowRuTaskStatusEnum.FINISHED.getCode());
                task.set("updatestatustime", now);
            }
            // Ids the query did not find get no entry, so looking up such an id in the result
            // gives null rather than false.
            resultMap.put(task.getLong("id"), open);
        }
        // Every loaded task is saved in one call after the loop, unchanged ones included.
        FlowRuTaskEntityService.getInstance().save(tasks);
        return resultMap;
    }
}
