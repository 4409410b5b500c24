/*
 * Drives a report of one process run: it passes the run id from the form's open parameters into
 * the query, fills in the handler, co-handler, role and cross-node columns of each row in
 * processRowData, and then sorts the rows by node index. Colors come from the status enums, and
 * cell merging is tuned per cell through a page-cache entry that holds the node and role values
 * stored while the previous updatestatustime cell was packaged. Changing a handler runs in three
 * steps: beforeClick validates, afterDoOperation pauses the process and opens the processor
 * picker, and propertyChanged applies the chosen user and refreshes the parent view. Clicking a
 * cross-node link opens the node report in a new tab.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 流程运行监控报表插件
 */
public class FlowRuMonitorReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Only written by SortByIndex, when reading a node index fails during sorting.
     */
    private static final Log LOG = LogFactory.getLog(FlowRuMonitorReportPlugin.class);

    /**
     * 上一行单元格值的页面缓存键
     */
    private static final String CELL_ROW_PRE_VALUE = "CELL_ROW_PRE_VALUE";

    /**
     * 变更处理人
     */
    private static final String CHANGE_HANDLER = "changehandler";
    /**
     * Key of both the basedata picker opened after the change-handler operation and the property
     * whose change applies the new handler.
     */
    private static final String PROCESSOR = "processor";

    /**
     * Key of the report grid; selected rows, row data and hyperlink clicks are all read through
     * it.
     */
    private static final String REPORT_LIST_AP = "reportlistap";

    /**
     * 节点名称
     */
    private static final String NODE_NAME = "nodename";

    /**
     * 查看交叉节点
     */
    private static final String OPERATION = "operation";

    /**
     * 是否是交叉节点
     */
    private static final String ISCROSSNODE = "iscrossnode";


    /**
     * Shared service used for the process status check, the permission check on a task, pausing
     * the process and the handler change itself.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APP_SERVICE= FlowRuProcApplicationService.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        // Registering here is what routes clicks on the operation column to hyperLinkClick.
        ReportList entryGrid = getView().getControl(REPORT_LIST_AP);
        entryGrid.addHyperClickListener(this);

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener beforeClick would not see the change-handler button, and its
        // validation would be skipped.
        this.addClickListeners(new String[]{CHANGE_HANDLER});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs the refresh operation before binding, so the report is queried as soon as the form
        // opens.
        getView().invokeOperation("refresh");


    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {

        super.setCellStyleRules(cellStyleRules);
        // Adds one foreground-color rule per enum value for each status column; a cell gets the
        // enum's colour when its column value equals that value's code.
        for (FlowRuNodeStatusEnum value : FlowRuNodeStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("nodestatus", value.getColour(), "nodestatus = '" + value.getCode() + "'"));
        }

        for (FlowRuRoleStatusEnum value : FlowRuRoleStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("rolestatus", value.getColour(), "rolestatus = '" + value.getCode() + "'"));
        }

        for (FlowRuTaskStatusEnum value : FlowRuTaskStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("taskstatus", value.getColour(), "taskstatus = '" + value.getCode() + "'"));
        }


        // The task status enum also colours the co-task status column, because both columns hold
        // task status codes.
        for (FlowRuTaskStatusEnum value : FlowRuTaskStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("cotaskstatus", value.getColour(), "cotaskstatus = '" + value.getCode() + "'"));
        }

    }

    /**
     * Builds a rule that paints fieldKey with foreColor on the rows where the condition string
     * holds.
     */
    private CellStyleRule getCellStyleForeColor(String fieldKey, String foreColor, String condition) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey(fieldKey);
        cellStyleRule.setForeColor(foreColor);
        cellStyleRule.setCondition(condition);
        return cellStyleRule;
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // Columns listed here may merge adjacent equal cells; packageData then opts single cells
        // out through the no-merge key list.
        columns.add(NODE_NAME);
        columns.add("nodestatus");

        columns.add("roletype");
        columns.add("rolestatus");

        columns.add("taskhandler");
        columns.add("taskstatus");

        columns.add("updatestatustime");


    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);

        DynamicObject rowData = packageDataEvent.getRowData();
        ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = reportColumn.getFieldKey();


        // When the updatestatustime cell of a row is packaged, the node and role ids and statuses
        // of that row are saved as a JSON string, because the page cache only stores strings;
        // later nodestatus, roletype and rolestatus cells compare against this snapshot.
        if ("updatestatustime".equals(fieldKey)) {
//            记录本行的值，供下一行判断是否合并

            Map<String, Object> preRowValue = new HashMap<>(16);
            preRowValue.put("runodebasedata.id", rowData.getLong("runodebasedata.id"));
            preRowValue.put("nodestatus", rowData.getString("nodestatus"));

            preRowValue.put("rurolebasedata.id", rowData.getLong("rurolebasedata.id"));
            preRowValue.put("rolestatus", rowData.getString("rolestatus"));
            getPageCache().put(CELL_ROW_PRE_VALUE, JSONObject.toJSONString(preRowValue));


            // The update time itself is never merged.
            packageDataEvent.getNoMergeKey().add(reportColumn.getFieldKey());
        } else if ("nodestatus".equals(fieldKey) || "roletype".equals(fieldKey) ||
                "rolestatus".equals(fieldKey)) {
//            根据上一行的结果判断这一行要不要合并
            addNoMergeKey(packageDataEvent);
        } else if ("taskhandler".equals(fieldKey) || "taskstatus".equals(fieldKey)) {
            //任务不合并
            packageDataEvent.getNoMergeKey().add(reportColumn.getFieldKey());
        }
    }

    /**
     * Decides, against the cached snapshot, whether the current cell must stay unmerged.
     * nodestatus is split only when the status matches but the node id differs: previous node 1
     * with status S and current node 2 with status S stays apart. roletype and rolestatus are
     * split whenever the role id differs. With no snapshot cached, nothing is added and the
     * framework's default merging applies.
     */
    private void addNoMergeKey(PackageDataEvent packageDataEvent) {
        DynamicObject rowData = packageDataEvent.getRowData();

        ReportColumn reportColumn = (ReportColumn) packageDataEvent.getSource();

        String cellPreValueStr = getPageCache().get(CELL_ROW_PRE_VALUE);
        if (HRStringUtils.isNotEmpty(cellPreValueStr)) {

            Map cellPreValueMap = JSONObject.parseObject(cellPreValueStr, Map.class);

            // Splitting needs both checks, because two different nodes with the same status would
            // otherwise merge into one cell.
            if ("nodestatus".equals(reportColumn.getFieldKey()) && cellPreValueMap.get("nodestatus").equals(rowData.getString("nodestatus")) && !cellPreValueMap.get("runodebasedata.id").equals(rowData.getLong("runodebasedata.id"))) {

                packageDataEvent.getNoMergeKey().add(reportColumn.getFieldKey());
            } else if ("roletype".equals(reportColumn.getFieldKey()) && !cellPreValueMap.get("rurolebasedata.id").equals(rowData.getLong("rurolebasedata.id"))) {
                packageDataEvent.getNoMergeKey().add(reportColumn.getFieldKey());
            } else if ("rolestatus".equals(reportColumn.getFieldKey()) && !cellPreValueMap.get("rurolebasedata.id").equals(rowData.getLong("rurolebasedata.id"))) {
                packageDataEvent.getNoMergeKey().add(reportColumn.getFieldKey());
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // The run id is read from the parameters the form was opened with and copied into the
        // query parameters under the same key, so it reaches the report query.
        Long procRuId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
        Map<String, Object> customParam = queryParam.getCustomParam();

        customParam.put("PROC_RU_ID", procRuId);

    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        //获取参数
        Long procRuId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
        // The process record is loaded only to read its workflow type; roletype is rewritten only
        // for types "1" and "2".
        DynamicObject ruProc = FlowRuProcEntityService.getInstance().queryRuProcByPk(procRuId);
        String workflowType = ruProc.getString("workflowtype");

//		 构建新的数据集合
        if (CollectionUtils.isNotEmpty(rowData)) {
            // coopTaskMap groups co-op tasks under their host task id, and mainTaskIdList holds
            // the task id of every row that has one, so all co-op tasks come back from a single
            // service call.
            Map<Long, List<DynamicObject>> coopTaskMap = new HashMap<>(16);
            List<Long> mainTaskIdList = new ArrayList<>(10);
            for (DynamicObject row : rowData) {
                DynamicObject task = row.getDynamicObject("rutaskbasedata");
                if (null != task) {
                    mainTaskIdList.add(task.getLong("id"));
                }
            }

            //加载会办任务
            DynamicObject[] coopTaskDyns = FlowRuTaskEntityService.getInstance().loadCoopTasksByMainTaskIds(mainTaskIdList);

            if (null != coopTaskDyns && coopTaskDyns.length > 0) {
                for (DynamicObject coopTask : coopTaskDyns) {
                    // Get-or-create: the first co-op task for a host starts a new list, and later
                    // ones are appended to the same list.
                    List<DynamicObject> coopTaskList = coopTaskMap.get(coopTask.getLong("hosttask.id"));
                    if (CollectionUtils.isEmpty(coopTaskList)) {
                        coopTaskList = new ArrayList<>(10);
                    }
                    coopTaskList.add(coopTask);
                    coopTaskMap.put(coopTask.getLong("hosttask.id"), coopTaskList);
                }
            }

            for (DynamicObject row : rowData) {
                DynamicObject task = row.getDynamicObject("rutaskbasedata");

                DynamicObject nodeRu = row.getDynamicObject("runodebasedata");

//                	重新查询节点，获取最新状态
                nodeRu = FlowRuNodeEntityService.getInstance().queryRuNodeByPk(nodeRu.getLong("id"));

                DynamicObject roleRu = row.getDynamicObject("rurolebasedata");

                if (!HRObjectUtils.isEmpty(roleRu)) {
                    String roleName = roleRu.getString("name");
                    if (!HRStringUtils.isEmpty(roleName)) {
                        if (workflowType.equals("2")) {
                            row.set(NODE_NAME, row.get(NODE_NAME));
                            row.set("roletype", roleName);
                        } else if (workflowType.equals("1")) {
                            row.set(NODE_NAME, row.get(NODE_NAME));
                            row.set("roletype", roleName);

                        }
                    }
                }
                // Only main tasks get handler text. For name N and number 001 the text is "N
                // (001)"; with an empty number it is just "N ". Rows without a task, or whose task
                // is itself a co-op task, fall to the else branch.
                if (!HRObjectUtils.isEmpty(task) && !task.getBoolean("iscotask")) {
                        DynamicObject handler = task.getDynamicObject("handler");
                        if (null != handler) {
                            String number = handler.getString("number");
                            row.set("taskhandler", handler.get("name") + " " + (HRStringUtils.isEmpty(number) ? "" : ("  (" + number) + ")"));
                        } else {
                            row.set("taskhandler", "");
                        }


                        // The operation text is set only for cross nodes, so only those rows show
                        // the link that hyperLinkClick handles.
                        if (nodeRu.getBoolean(ISCROSSNODE)) {
                            row.set(OPERATION, ResManager.loadKDString("查看交叉节点", "FlowRuMonitorReportPlugin_0", "opmc-pbs-formplugin"));
                        }

                        List<DynamicObject> coopTaskList = coopTaskMap.get(task.getLong("id"));

                        if (CollectionUtils.isEmpty(coopTaskList)) {
                            row.set("taskcohandler", "");
                        } else {
                            // Expired co-op tasks and those without a handler are skipped. Each
                            // remaining one is appended as ",name   (number-status)", or ",name
                            // (status)" when the number is empty, and the first comma is then
                            // removed. Example: A/001 in status T1 and B with no number in status
                            // T2 give "A   (001-T1),B   (T2)".
                            StringBuilder coopHandlerSb = new StringBuilder();
                            for (DynamicObject coopTask : coopTaskList) {
                                DynamicObject coopHandler = coopTask.getDynamicObject("handler");
                                if (null != coopHandler && !coopTask.getString("taskstatus").equals(FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                                    String number = coopHandler.getString("number");
                                    coopHandlerSb.append(",");
                                    coopHandlerSb.append(coopHandler.get("name")).append(" ");
                                    coopHandlerSb.append(HRStringUtils.isEmpty(number) ? "  (" : ("  (" + number + "-"));
                                    coopHandlerSb.append(FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(coopTask.getString("taskstatus")).getText()).append(")");
                                }
                            }
                            row.set("taskcohandler", coopHandlerSb.toString().replaceFirst(",", ""));
                        }
                } else {
                    // Rows with no main task show "-" in both task columns.
                    row.set("taskhandler", "-");
                    row.set("taskstatus", "-");
                }
            }
            // Collections.sort is stable, so rows of the same node keep their query order; merging
            // relies on equal cells being adjacent.
            Collections.sort(rowData, new SortByIndex());
        }
    }

    /**
     * 报表根据节点索引排序
     */
    private static class SortByIndex implements Comparator<DynamicObject> {
        /**
         * Orders rows by the index of their runtime node, ascending. If reading an index throws,
         * the error is logged and the pair counts as equal, so the sort still finishes.
         */
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            try {
                Integer a = o1.getDynamicObject("runodebasedata").getInt("index");
                Integer b = o2.getDynamicObject("runodebasedata").getInt("index");
                return a.compareTo(b);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            return 0;
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The checks run in order: exactly one row is selected, the process is not in PENDING
        // status, and the service allows changing the row's task. The first failure shows a
        // notification and cancels the click, which keeps the operation from running.
        if (CHANGE_HANDLER.equals(key)) {
            ReportList reportList = super.getControl(REPORT_LIST_AP);
            int[] rows = reportList.getEntryState().getSelectedRows();
            if (rows.length == 0) {

                getView().showErrorNotification(ResManager.loadKDString("请选择要变更的处理人。", "FlowRuMonitorReportPlugin_1", "opmc-pbs-formplugin"));
                evt.setCancel(true);
                return;
            }
            if (rows.length > 1) {
                getView().showErrorNotification(ResManager.loadKDString("不支持批量调整处理人。", "FlowRuMonitorReportPlugin_2", "opmc-pbs-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long ruProcId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");

            String procStatus = FLOW_RU_PROC_APP_SERVICE.queryProcStatus(ruProcId);
            //流程挂起时不允许调整处理人
            if (FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus)) {

                getView().showTipNotification(ResManager.loadKDString("请先处理流程挂起异常，再进行“调整处理人”操作。", "FlowRuMonitorReportPlugin_3", "opmc-pbs-formplugin"));
                evt.setCancel(true);
                return;
            }

            // rows[0] is the only selected row, because the checks above rejected zero or several.
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            DynamicObject task = rowData.getDynamicObject("rutaskbasedata");
            if (task == null || !FLOW_RU_PROC_APP_SERVICE.isAllowedChangeHandler((Long) task.getPkValue())) {
                getView().showTipNotification(ResManager.loadKDString("仅支持“待处理”和“处理中”的任务，进行“调整处理人”操作。", "FlowRuMonitorReportPlugin_4", "opmc-pbs-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the change-handler operation reaches the branch below; every other operation just
        // runs the base behaviour.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (CHANGE_HANDLER.equals(operateKey)) {
            Long ruProcId = (Long) getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
            // The process is paused before the picker opens. The new handler is applied later, in
            // propertyChanged, once a user is chosen.
            FLOW_RU_PROC_APP_SERVICE.pauseProcessForChangeHandler(ruProcId);
            BasedataEdit processor = getView().getControl(PROCESSOR);
            // Opening the picker programmatically lets the user's selection arrive as a change of
            // the processor property.
            processor.click();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Only the first change-set entry is read; clearing the picker gives null and changes
        // nothing.
        Object newValue = args.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if (PROCESSOR.equals(fieldKey)) {
            DynamicObject bosUser = (DynamicObject) newValue;
            ReportList reportList = super.getControl(REPORT_LIST_AP);
            // Uses the selection that beforeClick validated to a single row; rows[0] is the task
            // whose handler is replaced.
            int[] rows = reportList.getEntryState().getSelectedRows();

            DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
            DynamicObject task = rowData.getDynamicObject("rutaskbasedata");
            FLOW_RU_PROC_APP_SERVICE.changeHandler((Long) task.getPkValue(), (Long) bosUser.getPkValue());
            IFormView parentView = getView().getParentView();
            // After the change, the parent view is refreshed, and sendFormAction pushes the
            // parent's queued refresh to the client.
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);

        }
    }

    /**
     * 点击“查看交叉节点”时打开交叉节点任务列表
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        // Only clicks on the operation column are handled. The node is loaded again so the detail
        // report opens only while it is still a cross node.
        if (HRStringUtils.equals(hyperLinkClickEvent.getFieldName(), OPERATION)) {
            ReportList entryGrid = getView().getControl(REPORT_LIST_AP);
            DynamicObject row = entryGrid.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
            DynamicObject node = row.getDynamicObject("runodebasedata");
            node = FlowRuNodeEntityService.getInstance().queryRuNodeByPk(node.getLong("id"));
            if (node.getBoolean(ISCROSSNODE)) {
                showFlowRuCrossNodeDetailReport(node.getLong("id"));
            }
        }

    }

    /**
     * 显示交叉节点任务列表
     */
    private void showFlowRuCrossNodeDetailReport(Long nodeId) {
        // Opens pbs_flowrunodemonitor in a new main tab and passes the node id under NODE_RU_ID,
        // the key that FlowRuNodeMonitorReportListDataPlugin reads from its query parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("NODE_RU_ID", nodeId);
        showParameter.setFormId("pbs_flowrunodemonitor");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }


}
