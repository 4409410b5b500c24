/*
 * A singleton that reads pbs_flowrutaskind rows, which link run tasks to indicators.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行任务指标实体服务
 */
public class FlowRuTaskIndEntryService {

    private static final FlowRuTaskIndEntryService INSTANCE = new FlowRuTaskIndEntryService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrutaskind");

    public static FlowRuTaskIndEntryService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the id, owning task and indicator of every row whose flowrutask is in taskIds,
     * ordered by id ascending.
     */
    public DynamicObject[] queryRuTaskIndEntrysByTaskIds(List<Long> taskIds) {
        return helper.query("id,flowrutask,indicator", new QFilter[]{new QFilter("flowrutask", "in", taskIds)}, "id asc");
    }
}
