/*
 * Drives the list of running flow processes. It pins two columns, hides processes that are not
 * active and, when opened from target formulation, shows only one activity. A custom data provider
 * enriches each fetched page with the evaluation object name and bill number, the activity name, a
 * combined process name and a matrix marker, which packageData then shows in their columns. The
 * pause button opens a modal reason form, and the returned reason is passed as operation variables
 * to the pause operation. Operations are cancelled when the parent view is gone, and the user is
 * asked to close the page.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;

//执行过程监控-列表插件
public class FlowRuntimeMonitorList extends HRDataBaseList implements WorkFlowRuConstants {

    /**
     * Operation key used both by the button check in beforeItemClick and by the invokeOperation
     * call made after the reason form closes.
     */
    private static final String PAUSE= "pause";
    /**
     * Services are static singletons shared by every instance of this plugin.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVALOBJ_SERVICE = IEPAActevalobjService.getInstance();

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Keeps the sequence and number columns pinned while the other columns scroll; each key
        // must name an existing list column.
        List<String> fixedColumnList = Arrays.asList("fseq", "number");
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Anonymous provider wraps the standard page query so each fetched page is enriched before
        // display; the extra values are stored on the row objects themselves under added
        // properties.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned as is, skipping every lookup call.
                if (rows.isEmpty()) {
                    return rows;
                }
                // Row ids are running process ids; they drive one batched lookup per kind of data
                // instead of a query per row.
                List<Long> procIds = rows.stream().map(row -> row.getLong("id"))
                        .collect(Collectors.toList());
                //批量获取执行过程信息
                DynamicObject[] flowRuProcs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
                // A set, so each workflow definition is looked up once even when many processes
                // share it.
                Set<Long> flowDefProcIds = Arrays.stream(flowRuProcs).map(proc -> proc.getLong("defproc.id")).collect(Collectors.toSet());
                //批量获取流程信息
                DynamicObject[] workflows = WorkFlowEntityService.getInstance().getWorkFlowsByDefProcId(flowDefProcIds);
                Map<Long, String> workflowNameMap = new HashMap<>(16);
                for (DynamicObject workflow : workflows) {
                    // putIfAbsent keeps the first workflow name seen for a definition id; later
                    // workflows with the same id are ignored.
                    workflowNameMap.putIfAbsent(workflow.getLong("defproc.id"), workflow.getString("name"));
                }
                //批量获取节点信息
                List<Long> actIds = Arrays.stream(flowRuProcs).map(flow -> flow.getLong("activity"))
                        .distinct().collect(Collectors.toList());
                // Activity id to activity name, used below to give each process its activity name.
                Map<Long, String> activityNameMap = FLOW_RU_PROC_APPLICATION_SERVICE.queryActivityNameByIds(actIds);
                //map转换
                Map<Long, DynamicObject> procMap = Arrays.stream(flowRuProcs).collect(Collectors.toMap(k->k.getLong("id"),v->v));
                // Evaluation object info keyed by evaluation object id; the inner map's name and
                // billno entries are read for each row below.
                Map<Long, Map<String, String>> actevalObjPerffileInfo = EPA_ACTEVALOBJ_SERVICE.queryActEvalObjPerffilePersonInfo(
                        Arrays.stream(flowRuProcs).map(proc -> proc.getLong("actevalobj")).distinct().collect(Collectors.toList()));
                // Matrix flag per process id, read when filling the moobjname column.
                Map<Long, Boolean> flowRuMatrixMap = new HashMap<>(16);
                for (DynamicObject flowRuProc : flowRuProcs) {
                    flowRuMatrixMap.put(flowRuProc.getLong("id"), flowRuProc.getBoolean("ismatrixproc"));
                }
                // Activity name per process id through two lookups; the value is null when the
                // activity has no name entry.
                Map<Long, String> flowActNameMap = new HashMap<>(16);
                for (DynamicObject flowRuProc : flowRuProcs) {
                    flowActNameMap.put(flowRuProc.getLong("id"), activityNameMap.get(flowRuProc.getLong("activity")));
                }
                // Rows to drop are collected first and removed after the loop, since removing from
                // the collection while iterating over it would disturb the loop.
                DynamicObjectCollection delDynCollection = new DynamicObjectCollection();
                for (DynamicObject row : rows) {
                    // A row is dropped when its process was not returned or its evaluation object
                    // has no info; for example, a page of 10 rows with one such process returns 9,
                    // so a page can hold fewer rows than limit.
                    if(procMap.get(row.getLong("id"))==null
                            ||actevalObjPerffileInfo.get(procMap.get(row.getLong("id")).getLong("actevalobj"))==null) {
                        delDynCollection.add(row);
                        continue;
                    }
                    setPropertyValue(row, "acteavobjname", actevalObjPerffileInfo.get(procMap.get(row.getLong("id")).getLong("actevalobj")).get("name"));
                    setPropertyValue(row, "acteavobjbillno", actevalObjPerffileInfo.get(procMap.get(row.getLong("id")).getLong("actevalobj")).get("billno"));
                    setPropertyValue(row, "activityname", flowActNameMap.get(row.getLong("id")));
                    DynamicObject proc = procMap.get(row.getLong("id"));
                    // The evaluation object name is followed directly by the workflow name,
                    // falling back to the process's own defproc.name when no workflow matched;
                    // name X and workflow Y give XY.
                    setPropertyValue(row, "procname", actevalObjPerffileInfo.get(proc.getLong("actevalobj")).get("name")+workflowNameMap.getOrDefault(proc.getLong("defproc.id"), proc.getString("defproc.name")));
                    Boolean isMatrix = flowRuMatrixMap.get(row.getLong("id"));
                    // Non-matrix processes show a dash in the matrix object column; matrix
                    // processes get an empty value.
                    if (!isMatrix) {
                        setPropertyValue(row, "moobjname", "-");
                    } else {
                        setPropertyValue(row, "moobjname", "");
                    }
                }
                // Removes the rows collected above, so only enriched rows reach the list.
                rows.removeAll(delDynCollection);
                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The event source is the column being rendered; its key decides which computed row value
        // is shown.
        String key = ((AbstractColumnDesc) evt.getSource()).getKey();
        DynamicObject rowData = evt.getRowData();
        // Computed columns take their display text from the properties set in getData; columns not
        // listed here keep their default formatting.
        switch (key) {
            case "activityname":
                evt.setFormatValue(rowData.get("activityname"));
                break;
            case "moobjname":
                evt.setFormatValue(rowData.get("moobjname"));
                break;
            case "currentnode.name":
                // The current node column shows a dash when no value was formatted for it.
                if (evt.getFormatValue() == null) {
                    evt.setFormatValue("-");
                }
                break;
            case "acteavobjname":
                evt.setFormatValue(rowData.get("acteavobjname"));
                break;
            case "acteavobjbillno":
                evt.setFormatValue(rowData.get("acteavobjbillno"));
                break;
            case "procname":
                evt.setFormatValue(rowData.get("procname"));
                break;
            default:
                break;
        }
    }

    /**
     * Adds the property to the row's entity type on first use so that row.set has a property of
     * that name to write to; rows sharing that entity type find it already present on later calls.
     */
    private void setPropertyValue(DynamicObject row, String propertyName, Object value) {
        if (!row.getDataEntityType().getProperties().containsKey(propertyName)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(propertyName);
            row.getDataEntityType().getProperties().add(property);
        }
        row.set(propertyName, value);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Only the pause button is intercepted; every other button click passes through untouched.
        if (PAUSE.equals(opKey)) {
            // 1、获取选中数据，校验仅能对执行中流程使用暂停操作
            ListSelectedRowCollection rows = getSelectedRows();
            // 仅单选时校验状态
            if (rows.size() == 1) {
                Long ruProcId = (Long) rows.get(0).getPrimaryKeyValue();
                // Status is read fresh from the service, not taken from the displayed row.
                String procStatus = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcStatus(ruProcId);
                // 仅执行中流程可暂停
                if (!FlowRuProcStatusEnum.RUNNING.getCode().equals(procStatus)) {
                    getView().showErrorNotification(ResManager.loadKDString("仅“执行中”的流程支持“暂停”操作。",
                            "FlowRuntimeMonitorList_2", "opmc-pbs-formplugin"));
                    // Cancelling here also skips showPause, so a non-running process never reaches
                    // the reason form.
                    evt.setCancel(true);
                    return;
                }
            }
            //显示填写暂停理由页面
            showPause();
            // The click is always cancelled, so the pause operation never runs straight from the
            // button; it runs only from closedCallBack once the reason form returns data. When
            // several rows are selected, no status check is made here.
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Refreshes after a restart so the list shows the new process status.
        if ("restart".equals(key)){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the reason form modally in edit mode; the callback id pbs_pauseflow matches the action
     * id checked in closedCallBack.
     */
    private void showPause() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbs_pauseflow");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "pbs_pauseflow"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Acts only for the pause form and only when it returned data; PauseFlowEdit returns data
        // only on btnok, so closing it any other way skips the pause.
        if ("pbs_pauseflow".equals(closedCallBackEvent.getActionId()) && !HRObjectUtils.isEmpty(returnData)) {
            // The map comes from PauseFlowEdit and holds the keys pausetype and describe.
            Map<String, String> returnDataMap = (Map<String, String>)returnData;
            OperateOption operateOption = OperateOption.create();
            // 将暂停时弹出的引导页中的暂停理由传递给后端一并处理
            operateOption.setVariableValue("pausetype", returnDataMap.get("pausetype"));
            operateOption.setVariableValue("describe", returnDataMap.get("describe"));
            // The pause operation applies to the list's current selection; the refresh that
            // follows shows the new status.
            getView().invokeOperation(PAUSE, operateOption);
            getView().invokeOperation("refresh");
        }
    }
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 默认屏蔽未启用状态数据
        setFilterEvent.addCustomQFilter(new QFilter("procstatus","!=",FlowRuProcStatusEnum.NOTACTIVE.getCode()));
        // 从目标制定入口进入跳转
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The flowType and activityid custom params come from the form that opened this list;
        // activityid must be a Long for the cast below.
        if ("targetformulate".equals(formShowParameter.getCustomParam("flowType"))) {
            // 仅显示目标制定流程
            setFilterEvent.addCustomQFilter(new QFilter("workflowtype","=", "1"));
            // 仅显示当前目标制定流程节点
            Long activity = (Long) formShowParameter.getCustomParam("activityid");
            setFilterEvent.addCustomQFilter(new QFilter("activity","=", activity));
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Edits the combo item list in place; remove(0) assumes at least one item, as it throws on
        // an empty list.
        if ("procstatus".equals(args.getListFieldKey())) {
            // 去除流程状态的首个下拉选项
            args.getComboItems().remove(0);
        }
        super.listColumnCompareTypesSet(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //如果取不到上级元数据缓存的话，阻止操作
        if(ObjectUtils.isEmpty(getParentViewPageCache())){
            args.setCancel(true);
            return;
        }
    }

    /**
     * Returns the parent view's page cache, or null after asking the user to close the page when
     * there is no parent view; the answer is handled in confirmCallBack under the id closeView.
     */
    protected IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if(parentView==null){
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面再重新打开。",
                    "FlowRuntimeMonitorList_1", "opmc-pbs-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener("closeView",this));
            return null;
        }
        return parentView.getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(HRStringUtils.equals(callBackId,"closeView")){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Closes this list only on a Yes result; any other answer leaves it open.
            if(MessageBoxResult.Yes==result){
                //关闭本页面
                this.getView().close();
            }
            return ;
        }
    }
}
