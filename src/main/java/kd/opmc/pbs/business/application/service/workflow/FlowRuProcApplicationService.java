/*
 * Serves the runtime view of a workflow process: status and name lookups, two monitoring reports,
 * and changing a task's handler. Both reports come from queryRoleTasks, which pairs each role of a
 * node with its main tasks. The pairs are written into a DataSet whose columns are all of any
 * type. Changing a handler is split into three separate calls: checking the task status, pausing a
 * running process and setting the handler. None of them calls another, so a caller that wants the
 * check and the pause must run them first.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 流程运行应用服务
 */
public class FlowRuProcApplicationService {

    private static final FlowRuProcApplicationService INSTANCE = new FlowRuProcApplicationService();

    public static FlowRuProcApplicationService getInstance() {
        return INSTANCE;
    }

    public String queryProcStatus(Long procId) {
        return FlowRuProcEntityService.getInstance().queryRuProcByPk(procId).getString("procstatus");
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return new HRBaseServiceHelper("pbs_flowruproc").query("id,defproc.id,defproc.name,activity,actevalobj,ismatrixproc",
                new QFilter[]{new QFilter("id", "in", procIds)});
    }

    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        DynamicObject[] activities = new HRBaseServiceHelper("pbs_activity").query("id,name",
                new QFilter[]{new QFilter("id", "in", activityIds)});
        // Ids with no matching activity are simply absent from the map.
        Map<Long, String> nameMap = new HashMap<>(16);
        for (DynamicObject activity : activities) {
            nameMap.put(activity.getLong("id"), activity.getString("name"));
        }
        return nameMap;
    }

    public DynamicObject[] queryAllNodeByProcId(Long procId) {
        return FlowRuNodeEntityService.getInstance().queryRuNodesByProcId(procId);
    }

    /**
     * 流程运行监控报表：流程每个节点 / 角色 / 主任务一行
     */
    public DataSet queryFlowRuntimeReportDataSet(Long procId) {
        // Each appended row must list its values in this field order, since the builder matches
        // them by position.
        DataSetBuilder builder = createBuilder(new String[]{"runodebasedata", "rurolebasedata", "rutaskbasedata",
                "nodename", "nodestatus", "rolestatus", "taskstatus", "updatestatustime"});
        for (DynamicObject node : queryAllNodeByProcId(procId)) {
            // A node without roles still yields one row, with null role and task columns, through
            // the placeholder from queryRoleTasks.
            for (Object[] roleTask : queryRoleTasks(node.getLong("id"))) {
                DynamicObject role = (DynamicObject) roleTask[0];
                DynamicObject task = (DynamicObject) roleTask[1];
                builder.append(new Object[]{node.getLong("id"), idOf(role), idOf(task), node.getString("name"),
                        node.getString("nodestatus"), role == null ? null : role.getString("rolestatus"),
                        task == null ? null : task.getString("taskstatus"), task == null ? null : task.getDate("updatestatustime")});
            }
        }
        return builder.build();
    }

    /**
     * 交叉节点监控报表：节点每个角色 / 主任务一行
     */
    public DataSet queryFlowRuntimeNodeReportDataSet(Long nodeId) {
        // This field order must match the array appended below.
        DataSetBuilder builder = createBuilder(new String[]{"rurolebasedata", "rutaskbasedata", "roletype", "roleweight",
                "rolestatus", "turnoversort", "taskstatus", "updatestatustime"});
        for (Object[] roleTask : queryRoleTasks(nodeId)) {
            DynamicObject role = (DynamicObject) roleTask[0];
            DynamicObject task = (DynamicObject) roleTask[1];
            // Skips the placeholder row, so a node without roles produces an empty data set.
            if (role != null) {
                builder.append(new Object[]{idOf(role), idOf(task), role.getString("name"), role.getInt("roleweight"),
                        role.getString("rolestatus"), role.getInt("turnoversort"),
                        task == null ? null : task.getString("taskstatus"), task == null ? null : task.getDate("updatestatustime")});
            }
        }
        return builder.build();
    }

    public boolean isAllowedChangeHandler(Long taskId) {
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByPks(Arrays.asList(taskId));
        // An unknown task id is not allowed to change handler.
        if (tasks.length == 0) {
            return false;
        }
        String status = tasks[0].getString("taskstatus");
        // Only waiting or processing tasks can change handler.
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
    }

    /**
     * 调整处理人前暂停执行中的流程
     */
    public void pauseProcessForChangeHandler(Long procId) {
        DynamicObject proc = FlowRuProcEntityService.getInstance().queryRuProcByPk(procId);
        // Only a running process is paused and saved; any other status is left as it is and
        // nothing is written.
        if (FlowRuProcStatusEnum.RUNNING.getCode().equals(proc.getString("procstatus"))) {
            proc.set("procstatus", FlowRuProcStatusEnum.PAUSED.getCode());
            new HRBaseServiceHelper("pbs_flowruproc").save(proc);
        }
    }

    public void changeHandler(Long taskId, Long userId) {
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByPks(Arrays.asList(taskId));
        // Every task found for the id gets the new handler; an unknown id saves an empty array.
        for (DynamicObject task : tasks) {
            task.set("handler", userId);
        }
        FlowRuTaskEntityService.getInstance().save(tasks);
    }

    /**
     * 角色（按流转顺序）与其主任务的组合；无任务的角色、无角色的节点各占一行（值为 null）
     */
    private List<Object[]> queryRoleTasks(Long nodeId) {
        // Roles are ordered by turnover order, then by id, which fixes the row order of both
        // reports.
        DynamicObject[] roles = new HRBaseServiceHelper("pbs_flowrurole").query("id,name,roleweight,rolestatus,turnoversort",
                new QFilter[]{new QFilter("flowrunode", "=", nodeId)}, "turnoversort asc, id asc");
        List<Long> roleIds = Arrays.stream(roles).map(r -> r.getLong("id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> taskMap = Arrays.stream(FlowRuTaskEntityService.getInstance().queryMainTasksByRoleIds(roleIds))
                .collect(Collectors.groupingBy(t -> t.getLong("flowrurole.id")));
        List<Object[]> roleTasks = new ArrayList<>(10);
        for (DynamicObject role : roles) {
            List<DynamicObject> tasks = taskMap.get(role.getLong("id"));
            if (tasks == null) {
                roleTasks.add(new Object[]{role, null});
            } else {
                // A role with several main tasks gives one row per task; a role with none gives
                // one row with a null task.
                tasks.forEach(task -> roleTasks.add(new Object[]{role, task}));
            }
        }
        if (roleTasks.isEmpty()) {
            // The single all-null row keeps a node without roles visible in the process report.
            roleTasks.add(new Object[]{null, null});
        }
        return roleTasks;
    }

    private DataSetBuilder createBuilder(String[] fields) {
        DataType[] types = new DataType[fields.length];
        // Every column is declared as any type, so callers need not give a type per field.
        Arrays.fill(types, DataType.AnyType);
        // The Algo instance is named after this class.
        return Algo.create(getClass().getName()).createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
    }

    private static Long idOf(DynamicObject obj) {
        return obj == null ? null : obj.getLong("id");
    }
}
