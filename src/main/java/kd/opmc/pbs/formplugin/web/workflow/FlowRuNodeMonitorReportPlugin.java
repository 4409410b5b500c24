/*
 * Report plugin for the run-time node monitor. It copies NODE_RU_ID from the form's open
 * parameters into the report query, then fills display columns from each row's linked role and
 * task records. Role and task status cells are coloured by their stored code, and the listed
 * columns are merged. Binding starts the refresh operation, so data loads when the form opens.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

/**
 * 监控报表分录插件
 */
public class FlowRuNodeMonitorReportPlugin extends AbstractReportFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs the refresh operation while binding, so the report loads without the user pressing
        // refresh.
        this.getView().invokeOperation("refresh");


    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // The super call runs first, so any columns it adds stay in the list. These keys are then
        // added as merge columns.
        columns.add("roletype");
        columns.add("roleweight");
        columns.add("rolestatus");
        columns.add("turnoversort");
        columns.add("taskhandler");
        columns.add("taskstatus");
        columns.add("updatestatustime");
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
        // Adds one rule per enum constant. For a constant with code C the condition reads
        // rolestatus = 'C', so the cell colour follows the raw code stored in the row.
        for (FlowRuRoleStatusEnum value : FlowRuRoleStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("rolestatus", value.getColour(), "rolestatus = '" + value.getCode() + "'"));
        }

        for (FlowRuTaskStatusEnum value : FlowRuTaskStatusEnum.values()) {
            cellStyleRules.add(getCellStyleForeColor("taskstatus", value.getColour(), "taskstatus = '" + value.getCode() + "'"));
        }
    }

    /**
     * Builds a rule that changes only the fore colour of fieldKey on rows where the condition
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
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // An empty or absent row collection leaves nothing to fill.
        if (CollectionUtils.isNotEmpty(rowData)) {
            for (DynamicObject row : rowData) {
                DynamicObject roleRu = row.getDynamicObject("rurolebasedata");
                if (!HRObjectUtils.isEmpty(roleRu)) {
                    String roleName = roleRu.getString("name");
                    if (!HRStringUtils.isEmpty(roleName)) {
                        // A role named A with weight 30 gives "A  (30%)". A blank name leaves
                        // deproletype unset, while status and sort are still filled.
                        row.set("deproletype", roleName + "  (" + roleRu.getInt("roleweight") + "%)");
                    }
                    // Converts the stored role status code into its display text.
                    row.set("deprolestatus", FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleRu.getString("rolestatus")).getText());
                    row.set("depturnoversort", roleRu.getInt("turnoversort"));
                }
                DynamicObject task = row.getDynamicObject("rutaskbasedata");
                if (!HRObjectUtils.isEmpty(task)) {
                    DynamicObject handler = task.getDynamicObject("handler");
                    // Indicator entries are queried once per task, so each row with a task costs
                    // one lookup.
                    DynamicObject[] taskInds = FlowRuTaskIndEntryService.getInstance().queryRuTaskIndEntrysByTaskIds(Collections.singletonList(task.getLong("id")));
                    if (null != handler) {
                        String number = handler.getString("number");
                        // A handler named B with number N gives "B   (N)": one space, then two
                        // more before the bracket. An empty number leaves "B " with a trailing
                        // space.
                        row.set("deptaskhandler", handler.get("name") + " " + (HRStringUtils.isEmpty(number) ? "" : "  (" + number + ")"));
                    }
                    row.set("deptaskstatus", FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText());
                    if (taskInds.length != 0) {
                        StringBuilder indicatorInfo = new StringBuilder();
                        List<DynamicObject> taskIndList = Arrays.stream(taskInds).collect(Collectors.toList());
                        List<Long> indicators = taskIndList.stream().map(e ->e.getLong("indicator")).collect(Collectors.toList());
                        // Names come from the returned map, one per entry. Numbering follows the
                        // map's iteration order, and ids absent from the map are not listed.
                        Map<Long, DynamicObject> indicatorMap = IEPAActevalobjService.getInstance().queryObjIndicatorAreaEntry(indicators, indicators);
                        int index = 0;
                        for (Map.Entry<Long, DynamicObject> entry : indicatorMap.entrySet()) {
                            // A newline is placed before every name except the first, giving text
                            // such as "1、X\n2、Y".
                            if (index > 0) {
                                indicatorInfo.append("\n");
                            }
                            index++;
                            indicatorInfo.append(index).append("、").append(entry.getValue().getString("indctrname"));

                        }
                        row.set("indicatorinfo", indicatorInfo.toString());
                    } else {
                        // A task with no indicator entries shows "-".
                        row.set("indicatorinfo", "-");
                    }


                } else {
                    // A row without a task gets "-" as handler only; its status and indicator
                    // columns are not set here.
                    row.set("deptaskhandler", "-");
                }

            }
        }


    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The cast expects a Long under NODE_RU_ID. The value is passed through unchanged in the
        // query's custom parameters.
        Long nodeRuId = (Long) this.getView().getFormShowParameter().getCustomParams().get("NODE_RU_ID");
        Map<String,Object> customParam = queryParam.getCustomParam();
        customParam.put("NODE_RU_ID",nodeRuId);

    }
}
