/*
 * Edit form for one running flow node. Before data binding it reads the node id from the
 * NODE_RU_ID custom parameter and loads that node to fill the name field. It then opens the
 * pbs_crossnodemonitor report, passing the same id, inside the nodemonitorreport container, and
 * clears the data-changed flag.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.ReportShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;

//执行过程监控-节点监控执行表单插件
public class FlowRuntimeNodeMonitorEdit extends HRDataBaseEdit {

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        args.getFormShowParameter().getCustomParams().get("NODE_RU_ID");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Both steps need NODE_RU_ID to be present and to hold a number's text, since
        // initDetailHead parses it with Long.valueOf.
        initDetailHead();
        showNodeDetailMonitorReport();
        //重置数据修改标记
        getModel().setDataChanged(false);
    }

    private void initDetailHead() {
        Object nodeId = this.getView().getFormShowParameter().getCustomParams().get("NODE_RU_ID");
        // Parsing toString accepts the id whether it was passed as a number or as text.
        DynamicObject node = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(Long.valueOf(nodeId.toString()));
        getModel().setValue("name", node.getString("name"));
    }

    private void showNodeDetailMonitorReport() {
        ReportShowParameter showParameter = new ReportShowParameter();
        Object nodeId = this.getView().getFormShowParameter().getCustomParams().get("NODE_RU_ID");
        showParameter.setCustomParam("NODE_RU_ID", nodeId);
        showParameter.setFormId("pbs_crossnodemonitor");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The report is shown inside the container control keyed nodemonitorreport on this form.
        showParameter.getOpenStyle().setTargetKey("nodemonitorreport");

        this.getView().showForm(showParameter);
    }
}
