/*
 * Supplies the data for a workflow runtime monitor report. The base class builds the columns
 * unchanged, and the query reads the "PROC_RU_ID" custom parameter as a Long. It then returns the
 * data set that the process application service builds for that runtime process id.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;

public class FlowRuMonitorReportListDataPlugin extends AbstractReportListDataPlugin {

    private final static FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Long procRuId = (Long) queryParam.getCustomParam().get("PROC_RU_ID");
       return FLOW_RU_PROC_APPLICATION_SERVICE.queryFlowRuntimeReportDataSet(procRuId);
    }
}
