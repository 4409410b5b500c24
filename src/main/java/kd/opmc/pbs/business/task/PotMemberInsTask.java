/*
 * A scheduled task that gathers the department employees of one admin org from their position
 * relations and builds team member records for them with the given leader and effective date. It
 * then hands the records back as serialized custom data.
 */
package kd.opmc.pbs.business.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService;

/**
 * 按行政组织初始化团队成员名单
 */
public class PotMemberInsTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Both ids are parsed from their string form. A missing parameter throws
        // NullPointerException at toString, and non-numeric text throws NumberFormatException.
        long adminOrgId = Long.parseLong(params.get("adminOrgId").toString());
        long teamLeaderId = Long.parseLong(params.get("teamLeaderId").toString());
        // effectDate must already be a Date object; a string or any other type fails the cast with
        // ClassCastException.
        Date effectDate = (Date) params.get("effectDate");
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empposorgrel").query("depemp",
                new QFilter[]{new QFilter("adminorg", "=", adminOrgId)});
        // A department employee reached through several position relations collapses to one id, in
        // first-seen order.
        List<Long> depEmpIds = Arrays.stream(rels).map(rel -> rel.getLong("depemp.id")).distinct().collect(Collectors.toList());
        DynamicObject[] memberDys = PotMemberApplicationService.getInstance().initPotMemberByDepEmp(depEmpIds, teamLeaderId, effectDate, true);
        Map<String, Object> data = new HashMap<>(2);
        // The records are serialized to Base64 under the key memberDys so that they can pass
        // through feedbackCustomdata as plain data.
        data.put("memberDys", SerializationUtils.serializeToBase64(memberDys));
        this.feedbackCustomdata(data);
    }
}
