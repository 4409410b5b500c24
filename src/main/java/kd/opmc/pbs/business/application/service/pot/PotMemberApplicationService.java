/*
 * Manages team members in pbs_potmember as a tree: the leader member is the parent of the others,
 * and a member's longnumber is the leader's person number, a dot, then the member's own number.
 * initPotMemberByDepEmp creates and stores draft members with isedit true and no team. saveMembers
 * copies the entry rows onto them and confirms them with the team id. deleteMemberById drops
 * drafts, and disableMemberById switches confirmed members off by setting enable to 0. The member
 * and label queries read only enabled, non-draft records.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;

/**
 * 团队成员应用服务
 */
public class PotMemberApplicationService {

    private static final PotMemberApplicationService INSTANCE = new PotMemberApplicationService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_potmember");

    private PotMemberApplicationService() {
    }

    public static PotMemberApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 团队当前成员（已生效、非草稿）
     */
    public DynamicObject[] queryMembers(long potId) {
        QFilter filter = new QFilter("pot", "=", potId);
        filter.and(new QFilter("enable", "=", "1")).and(new QFilter("isedit", "=", Boolean.FALSE));
        // Sorting by longnumber puts the leader before its members, since "001" sorts before
        // "001.002".
        return helper.query("depemp,person,teamrole,parent,effectdate,grouplabel,empposrel,number,longnumber,isedit",
                new QFilter[]{filter}, "longnumber asc");
    }

    public DynamicObject[] queryLabelByPotId(long potId) {
        // Applies the same filters as the member query: enabled, saved labels, ordered by index.
        QFilter filter = new QFilter("pot", "=", potId).and(new QFilter("enable", "=", "1")).and(new QFilter("isedit", "=", Boolean.FALSE));
        return new HRBaseServiceHelper("pbs_potlabel").query("id,name", new QFilter[]{filter}, "index asc");
    }

    public DynamicObject queryOne(Long id) {
        return helper.queryOne(id);
    }

    public DynamicObject queryOne(String selectFields, Long id) {
        return helper.queryOne(selectFields, id);
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> ids) {
        // A null list gives an empty array without a query.
        return ids == null ? new DynamicObject[0] : helper.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObjectCollection queryPotByParentId(Long parentId) {
        return new HRBaseServiceHelper("pbs_projectorgteam").queryOriginalCollection("id as Id,name,enable",
                new QFilter[]{new QFilter("parent", "=", parentId)}, "number asc");
    }

    /**
     * 按人员生成草稿成员：负责人的人员为团队负责人，其余为其下的成员
     *
     * @param withLeader 负责人不在名单中时一并生成
     */
    public DynamicObject[] initPotMemberByDepEmp(List<Long> depEmpIds, long teamLeaderId, Date effectDate, boolean withLeader) {
        // Works on a copy so the caller's list is not changed; when the leader is added, it goes
        // first.
        List<Long> ids = new ArrayList<>(depEmpIds);
        if (withLeader && teamLeaderId != 0L && !ids.contains(teamLeaderId)) {
            ids.add(0, teamLeaderId);
        }
        Map<Long, DynamicObject> relMap = new HashMap<>(16);
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empposorgrel").query("depemp",
                new QFilter[]{new QFilter("depemp", "in", ids)})) {
            // putIfAbsent keeps the first relation returned for each person.
            relMap.putIfAbsent(rel.getLong("depemp.id"), rel);
        }
        // The leader's number is read even when the leader is not in the list, so members still
        // get leader-prefixed long numbers.
        DynamicObject leaderEmp = new HRBaseServiceHelper("hrpi_depemp").queryOne("person", teamLeaderId);
        String leaderNumber = leaderEmp == null ? null : leaderEmp.getString("person.number");
        // The leader member's id is generated up front so the other members can name it as parent
        // before anything is saved; it is 0 when the leader is not among the ids.
        long leaderMemberId = ids.contains(teamLeaderId) ? ID.genLongId() : 0L;
        DynamicObject[] depEmps = new HRBaseServiceHelper("hrpi_depemp").loadDynamicObjectArray(ids.toArray());
        DynamicObject[] members = new DynamicObject[depEmps.length];
        for (int i = 0; i < depEmps.length; i++) {
            DynamicObject depEmp = depEmps[i];
            DynamicObject member = helper.generateEmptyDynamicObject();
            String number = depEmp.getString("person.number");
            member.set("depemp", depEmp);
            member.set("person", depEmp.getDynamicObject("person"));
            member.set("empposrel", relMap.get(depEmp.getLong("id")));
            member.set("number", number);
            member.set("effectdate", effectDate);
            member.set("isedit", Boolean.TRUE);
            if (depEmp.getLong("id") == teamLeaderId) {
                member.set("id", leaderMemberId);
                member.set("teamrole", TeamRoleEnum.TEAM_LEADER.getRoleId());
                member.set("longnumber", number);
            } else {
                member.set("teamrole", TeamRoleEnum.TEAM_MEMBER.getRoleId());
                member.set("parent", leaderMemberId);
                // With leader number 001 and member number 002 the long number is 001.002; without
                // a leader number it is just 002.
                member.set("longnumber", leaderNumber == null ? number : leaderNumber + "." + number);
            }
            members[i] = member;
        }
        helper.save(members);
        return members;
    }

    /**
     * 把分录写回成员并确认草稿成员
     */
    public void saveMembers(DynamicObjectCollection rows, Long potId, List<Long> currentMemberIds) {
        Map<Long, DynamicObject> rowMap = new HashMap<>(16);
        // Rows are keyed by their member id; a later row with the same id replaces an earlier one.
        rows.forEach(row -> rowMap.put(row.getLong("cmember.id"), row));
        Set<Object> ids = new LinkedHashSet<>(rowMap.keySet());
        // Current members without a row are loaded too, so they receive the team id and lose the
        // draft flag while keeping their other fields. Members in neither set stay as they are.
        ids.addAll(currentMemberIds);
        DynamicObject[] members = helper.loadDynamicObjectArray(ids.toArray());
        for (DynamicObject member : members) {
            DynamicObject row = rowMap.get(member.getLong("id"));
            if (row != null) {
                member.set("teamrole", row.get("teamrole"));
                member.set("parent", row.get("parent"));
                member.set("effectdate", row.get("effectdate"));
                member.set("grouplabel", row.get("grouplabel"));
                member.set("longnumber", row.get("longnumber"));
            }
            // Setting pot and clearing isedit is what turns drafts into current members.
            member.set("pot", potId);
            member.set("isedit", Boolean.FALSE);
        }
        helper.update(members);
    }

    public void disableMemberById(List<Long> ids) {
        DynamicObject[] members = helper.loadDynamicObjectArray(ids.toArray());
        for (DynamicObject member : members) {
            // Records are kept; the enable filter in the queries hides them afterwards.
            member.set("enable", "0");
        }
        helper.update(members);
    }

    /**
     * 只删除仍为草稿的成员
     */
    public void deleteMemberById(List<Long> ids) {
        // Confirmed members in ids are not deleted; disableMemberById handles those.
        helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids).and(new QFilter("isedit", "=", Boolean.TRUE))});
    }

    public void updateDatas(DynamicObject[] members) {
        helper.update(members);
    }

    public void updateOne(DynamicObject member) {
        helper.updateOne(member);
    }
}
