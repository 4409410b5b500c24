/*
 * Reads team-level data about project organization teams. It answers whether a team may still be
 * changed, how many members it has, who the main responsible persons of an administrative org are,
 * a person's name and picture, and which child teams a team has. Each method is a single
 * independent query.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.pot.enums.POTStatusEnum;

/**
 * 项目组织团队应用服务
 */
public class ProjectOrgTeamApplicationService {

    private static final ProjectOrgTeamApplicationService INSTANCE = new ProjectOrgTeamApplicationService();

    private final HRBaseServiceHelper potHelper = new HRBaseServiceHelper("pbs_projectorgteam");

    private ProjectOrgTeamApplicationService() {
    }

    public static ProjectOrgTeamApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 已封存的团队不可变更
     */
    public boolean canUpdate(Long potId) {
        DynamicObject pot = potHelper.queryOne("teamstatus", potId);
        // A team that cannot be found also returns false.
        return pot != null && !POTStatusEnum.SEALED.getValue().equals(pot.getString("teamstatus"));
    }

    public int countMember(long potId) {
        // Counts the same members that queryMembers returns: enabled and not draft.
        QFilter filter = new QFilter("pot", "=", potId).and(new QFilter("enable", "=", "1")).and(new QFilter("isedit", "=", Boolean.FALSE));
        return new HRBaseServiceHelper("pbs_potmember").count(new QFilter[]{filter});
    }

    /**
     * 行政组织的主负责人
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        QFilter filter = new QFilter("adminorg", "=", adminOrgId).and(new QFilter("ismaincharge", "=", Boolean.TRUE));
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empposorgrel").query("depemp", new QFilter[]{filter});
        List<Map<String, Object>> result = new ArrayList<>(rels.length);
        for (DynamicObject rel : rels) {
            // Each map holds a single key, depemp, with that person's id; a person with several
            // main-charge relations appears once per relation.
            Map<String, Object> info = new HashMap<>(2);
            info.put("depemp", rel.getLong("depemp.id"));
            result.add(info);
        }
        return result;
    }

    public DynamicObject getPerson(long personId) {
        return new HRBaseServiceHelper("hrpi_person").queryOne("name,headsculpture", personId);
    }

    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        QFilter filter = new QFilter("parent", "=", parentId);
        // Child teams are ordered by number, with the id column aliased as Id.
        return potHelper.queryOriginalCollection("id as Id,name,enable", new QFilter[]{filter}, "number asc");
    }
}
