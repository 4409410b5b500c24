/*
 * Feeds the cross-node report: query takes the runtime node id from the query's custom parameters
 * and returns the dataset the process service builds for that node, while getColumns keeps the
 * framework's columns.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

/**
 * 交叉节点监控报表数据查询
 */

public class FlowRuNodeMonitorReportListDataPlugin extends AbstractReportListDataPlugin {
	
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // A missing NODE_RU_ID parameter is passed on to the service as null.
        Long nodeRuId = (Long) queryParam.getCustomParam().get("NODE_RU_ID");

        return FLOW_RU_PROC_APPLICATION_SERVICE.queryFlowRuntimeNodeReportDataSet(nodeRuId);
    }
}
