/*
 * A singleton wrapper around an HRBaseServiceHelper bound to pbs_flowrunode. It offers a
 * single-node lookup by primary key and an ordered lookup of all nodes of one run process.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行节点实体服务
 */
public class FlowRuNodeEntityService {

    private static final FlowRuNodeEntityService INSTANCE = new FlowRuNodeEntityService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_flowrunode");

    public static FlowRuNodeEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryRuNodeByPk(Long nodeId) {
        return helper.loadSingle(nodeId);
    }

    /**
     * Loads only the id, name, index, status, weight and cross-node flag of nodes whose flowruproc
     * equals procId, sorted by index ascending so callers get the nodes in flow order.
     */
    public DynamicObject[] queryRuNodesByProcId(Long procId) {
        return helper.query("id,name,index,nodestatus,nodeweight,iscrossnode",
                new QFilter[]{new QFilter("flowruproc", "=", procId)}, "index asc");
    }
}
