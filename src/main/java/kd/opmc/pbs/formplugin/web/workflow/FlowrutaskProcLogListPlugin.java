/*
 * List of task process log entries with a retry operation. After retry runs, it loads the selected
 * log entries and finds their tasks. Tasks still waiting or processing are resubmitted through the
 * domain service. Each entry's retry count is then raised, a consume status is recorded from the
 * result, and all entries are saved.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskProcLogEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class FlowrutaskProcLogListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(FlowrutaskProcLogListPlugin.class);
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final FlowRuTaskProcLogEntityService FLOW_RUTASK_PROCLOG_SERVICE = FlowRuTaskProcLogEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    /**
     * Operation key compared in afterDoOperation.
     */
    String OP_RETRY = "retry";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_RETRY.equals(opKey)) {
            // Selected rows are log entries, not tasks; the task ids come from each entry's
            // flowrutask field.
            Object[] ids = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] ruTaskProcLogDyns = FLOW_RUTASK_PROCLOG_SERVICE.loadDynamicObjectArray(ids);

            List<Long> taskIdList = Arrays.stream(ruTaskProcLogDyns).map(rt -> rt.getLong("flowrutask")).collect(Collectors.toList());
            DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIdList);

            // Only waiting or processing tasks are resubmitted; tasks in any other status are left
            // out of the call and so get no result entry.
            List<Long> retryTaskIdList = Arrays.stream(tasks).filter(ts->ts.getString("taskstatus").equals(FlowRuTaskStatusEnum.WAITING.getCode())
                    ||ts.getString("taskstatus").equals(FlowRuTaskStatusEnum.PROCESSING.getCode())).map(rt -> rt.getLong("id")).collect(Collectors.toList());
            Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.dealSubmitTask(retryTaskIdList, Boolean.FALSE);

            for (DynamicObject ruTaskProcLog : ruTaskProcLogDyns) {
                // A task missing from resultMap, such as one skipped above because of its status,
                // counts as failed.
                boolean dealStatus = null!= resultMap.get(ruTaskProcLog.getLong("flowrutask"))?
                        resultMap.get(ruTaskProcLog.getLong("flowrutask")): false;
                // Every selected entry has its count raised by one and gets status 20 on success
                // or 30 otherwise, even when its task was skipped.
                ruTaskProcLog.set("retrycount", ruTaskProcLog.getInt("retrycount") + 1);
                ruTaskProcLog.set("consumestatus", dealStatus ? "20" : "30");
            }

            // All updated entries are saved in one call.
            FLOW_RUTASK_PROCLOG_SERVICE.save(ruTaskProcLogDyns);
        }
    }
}
