/*
 * Edit page plugin for the process run-time monitor dashboard. preOpenForm points the bill at the
 * record given by the custom "id" parameter. beforeBindData fills the header labels, builds the
 * node-state entry rows and embeds the pbs_flowrumonitorreport report in the monitorreport
 * container, then clears the changed flag. afterBindData then writes the name field and object
 * labels from the evaluation object's performance-file info. Because that write comes after the
 * flag is cleared, beforeClosed turns off the unsaved-data check so closing never prompts.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.ReportShowParameter;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.constants.FlowRuntimeConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;

/**
 * 流程监控仪表盘编辑页面
 */
public class FlowRuntimeMonitorEdit extends HRDataBaseEdit {

    /**
     * 流程运行服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APP_SERVICE = FlowRuProcApplicationService.getInstance();

    /**
     * 工作流运行实体服务
     */
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    /**
     * 考评对象服务
     */
    private static final IEPAActevalobjService EPA_ACTEVALOBJ_SERVICE = IEPAActevalobjService.getInstance();

    /**
     * 头像
     */
    private static final String HEAD_SCULPTURE = "headsculpture";

    /**
     * 考评对象名称
     */
    private static final String OBJ_NAME = "objname";

    /**
     * 考评对象编码
     */
    private static final String OBJ_NUMBER = "objnumber";

    /**
     * 公司
     */
    private static final String COMPANY = "companylabel";

    /**
     * 中心
     */
    private static final String CENTER = "adminorglabel";

    /**
     * 岗位
     */
    private static final String POSITION = "positionlabel";

    /**
     * Label key that shows the workflow type text.
     */
    private static final String MOFLOWTYPE = "moflowtype";

    /**
     * refobjtype code that selects the matrix text for the object type label.
     */
    private static final String STR_IS_MATRIX = "20";

    /**
     * 当前节点名称
     */
    private static final String CUR_NODE_NAME = "curnodename";

    /**
     * 样式
     */
    private static final String PX_SOLID = "1px_solid_";


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Only a non-empty id is applied; the cast expects the form to open with bill show
        // parameters.
        Object id = args.getFormShowParameter().getCustomParams().get("id");
        if (!HRObjectUtils.isEmpty(id)) {
            ((BillShowParameter) args.getSource()).setPkId(id);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        initDetailHead();
        initNodeCarEntryEntity();
        showFlowRuMonitorReport();
        // Filling labels and entry rows counts as a model change; clearing the flag keeps these
        // generated values from being treated as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭监控页面时，不提示数据
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObject proc = this.getView().getModel().getDataEntity();
        // The result is keyed by actevalobj id; the same inner map supplies name and billno below.
        Map<Long, Map<String, String>> actevalObjPerffileInfo = EPA_ACTEVALOBJ_SERVICE.queryActEvalObjPerffilePersonInfo(Collections.singletonList(proc.getLong("actevalobj")));
        DynamicObject[] workFlows = WorkFlowEntityService.getInstance().getWorkFlowsByDefProcId(
                new HashSet<>(Collections.singleton(proc.getLong("defproc.id"))));

        // The title joins the object's name and the first workflow found for the process
        // definition, with no separator. Name P and workflow W give "PW"; with no workflow,
        // defproc.name is used instead.
        this.getModel().setValue("name", actevalObjPerffileInfo.get(proc.getLong("actevalobj")).get("name") +
                (workFlows.length != 0 ? workFlows[0].getString("name") : proc.getString("defproc.name")));

        // Passing the label key as the icon argument hides the label itself when the name is
        // empty.
        this.setLabelText(OBJ_NAME, actevalObjPerffileInfo.get(proc.getLong("actevalobj")).get("name"), OBJ_NAME);

        this.setLabelText(OBJ_NUMBER, actevalObjPerffileInfo.get(proc.getLong("actevalobj")).get("billno"), OBJ_NUMBER);

    }

    /**
     * 显示流程监控报表
     */
    private void showFlowRuMonitorReport() {
        ReportShowParameter showParameter = new ReportShowParameter();
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // The process run id reaches the embedded report through the PROC_RU_ID custom parameter.
        showParameter.setCustomParam("PROC_RU_ID", pkValue);
        showParameter.setFormId("pbs_flowrumonitorreport");
        // The report opens inside this page's monitorreport container rather than as a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("monitorreport");
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化页面详情头
     */
    private void initDetailHead() {
        IFormView view = this.getView();
        DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        Image image = view.getControl(HEAD_SCULPTURE);
        final String headSculpture = dynamicObject.getString("person.headsculpture");
        if (!HRStringUtils.isEmpty(headSculpture)) {
            // The image URL is set only when a head sculpture path exists; otherwise the control
            // keeps its default image.
            image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        }
        // 公司
        this.setLabelText(COMPANY, dynamicObject.getString("empposrel.company.name"), "companyicon", COMPANY);
        // 中心
        this.setLabelText(CENTER, dynamicObject.getString("empposrel.adminorg.name"), "adminorgicon", CENTER);
        // 岗位
        this.setLabelText(POSITION, dynamicObject.getString("empposrel.position.name"), "positionicon", POSITION);
        // Only workflowtype "1" writes this label; any other value leaves it as designed.
        if (HRStringUtils.equals("1", dynamicObject.getString("workflowtype"))) {
            //指标制定
            String text = ResManager.loadKDString("指标制定", "FlowRuntimeMonitorEdit_0", "opmc-pbs-formplugin");
            this.setLabelText(MOFLOWTYPE, text, MOFLOWTYPE);
        }
        // 考核对象类型
        this.setLabelText("moobjtype", STR_IS_MATRIX.equals(dynamicObject.getString("refobjtype")) ? FlowRuntimeConstants.getMatrixEnumValue() : FlowRuntimeConstants.getNotMatrixEnumValue(), "refobjtype", "moobjtype");
        // 是否矩阵流程
        boolean isMatrixProc = dynamicObject.getBoolean("ismatrixproc");
        // For a non-matrix process, empty text makes setLabelText hide moobjname.
        if (isMatrixProc) {
            this.setLabelText("moobjname", FlowRuntimeConstants.getMatrixEnumValue(), "moobjname");
        } else {
            //不是矩阵流程，不显示是否矩阵流程
            this.setLabelText("moobjname", "", "moobjname");
        }
        // 活动
        Long activityId = this.getModel().getDataEntity().getLong("activity");
        // Looks up the name for this single activity id; a blank or missing name is shown as "-".
        Map<Long, String> activityNameMap = FLOW_RU_PROC_APP_SERVICE.queryActivityNameByIds(Collections.singletonList(activityId));
        String activityName = activityNameMap.get(activityId);
        this.setLabelText("activityname", HRStringUtils.isBlank(activityName) ? "-" : activityName, "activityname");
        // 当前进行节点
        DynamicObject curNode = dynamicObject.getDynamicObject("currentnode");
        // With no current node, "-" is shown instead of a name.
        if (!HRObjectUtils.isEmpty(curNode)) {
            this.setLabelText(CUR_NODE_NAME, dynamicObject.getDynamicObject("currentnode").getString("name"), CUR_NODE_NAME);
        } else {
            this.setLabelText(CUR_NODE_NAME, "-", CUR_NODE_NAME);
        }
        //流程状态
        final String procStatus = dynamicObject.getString("procstatus");
        FlowRuProcStatusEnum flowRuProcStatusByCode = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus);
        // Only a status code that maps to an enum constant recolours the field; otherwise the
        // default style stays.
        if (!HRObjectUtils.isEmpty(flowRuProcStatusByCode)) {
            this.setProcStatusColour(flowRuProcStatusByCode.getColour(), flowRuProcStatusByCode.getBackColour());
        }

    }

    /**
     * 设置流程状态颜色
     */
    private void setProcStatusColour(String colour, String backColour) {
        // Builds the control metadata: fc is the text colour, bc the background, and s.b the
        // border. The border map has four sides, r, l, t and b, each set to the same value, so
        // colour c gives 1px_solid_c on every side.
        Map<String, Object> fieldMap = new HashMap<>(16);
        Map<String, Object> style = new HashMap<>(16);
        Map<String, Object> border = new HashMap<>(16);
        fieldMap.put("fc", colour);
        fieldMap.put("bc", backColour);
        border.put("r", PX_SOLID + colour);
        border.put("l", PX_SOLID + colour);
        border.put("t", PX_SOLID + colour);
        border.put("b", PX_SOLID + colour);
        style.put("b", border);
        fieldMap.put("s", style);
        this.getView().updateControlMetadata("procstatus", fieldMap);
    }

    /**
     * 初始化节点
     */
    private void initNodeCarEntryEntity() {
        // The cast expects the primary key to be a Long.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObject[] ruNodes = FLOW_RU_PROC_APP_SERVICE.queryAllNodeByProcId(pkValue);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, so the batch is loaded as initial data.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("step");
        vs.addField("flowrunode");
        vs.addField("nodeweight");
        vs.addField("nodestatus");
        vs.addField("texttail");
        for (int i = 0; i < ruNodes.length; i++) {
            // The last node gets no texttail, so the dashed connector appears only between nodes.
            // With three nodes, steps 1 and 2 carry "- - - - - -" and step 3 does not.
            if (i >= ruNodes.length - 1) {
                vs.addRow(new Object[]{i + 1, ruNodes[i].getLong("id"), ruNodes[i].getInt("nodeweight"), ruNodes[i].getString("nodestatus")});
            } else {
                vs.addRow(new Object[]{i + 1, ruNodes[i].getLong("id"), ruNodes[i].getInt("nodeweight"), ruNodes[i].getString("nodestatus"), "- - - - - -"});
            }
        }
        model.batchCreateNewEntryRow("nodestateentryentity", vs);
        model.endInit();
    }

    /**
     * 设置标签值
     *
     * @param icon 控制是否隐藏相关图标
     */
    private void setLabelText(String key, String text, String... icon) {
        IFormView view = this.getView();

        Label label = view.getControl(key);
        // A control missing from the page is skipped silently.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        if (HRStringUtils.isEmpty(text)) {
            label.setText("");
            // Empty text clears the label and hides every key given in icon. Callers pass both the
            // icon and the label's own key, so both disappear. Non-empty text never makes them
            // visible again.
            if (icon != null && icon.length > 0 && icon[0] != null) {
                this.getView().setVisible(Boolean.FALSE, icon);
            }
        } else {
            label.setText(text);
        }
    }
}
