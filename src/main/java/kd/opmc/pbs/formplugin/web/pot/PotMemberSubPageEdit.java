/*
 * Fills and maintains the member entry grid of a sub-form embedded in a parent form. Rows come
 * from stored pot members or from a background job that builds an initial list for an admin org.
 * Toolbar operations open F7 pickers, and their values are copied onto the selected rows or turned
 * into new member rows. Changes to a row's parent promote that parent and rebuild long numbers
 * through propertyChanged, and a team-leader change rewrites roles, parents and long numbers
 * across the grid. The page cache carries member, person and leader ids between steps, so
 * loadCurrentMemberCache must run after rows change.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;

/**
 * 成员子表单编辑插件
 */
public class PotMemberSubPageEdit extends HRDataBaseEdit implements BasedataEditListener, BeforeF7SelectListener {

    /**
     * Shared service instance that handles every member load, creation, deletion, disabling and
     * update in this plugin.
     */
    private static final PotMemberApplicationService POT_MEMBER_SERVICE = PotMemberApplicationService.getInstance();

    /**
     * Keys of F7 picker controls that sit outside the entry. Their selected value is either copied
     * onto the selected rows or, for the depemp picker, used to create new rows.
     */
    private static final String DEPEMP_F7 = "depempf7";
    private static final String TEAMROLE_F7 = "teamrolef7";
    private static final String PARENT_F7 = "parentf7";
    private static final String GROUPLABEL_F7 = "grouplabelf7";

    /**
     * Operation keys handled in afterDoOperation; each one is mapped to a picker in OP_MAP.
     */
    private static final String SETPARENT = "setparent";
    private static final String SETTEAMROLE = "setteamrole";
    private static final String ADDMEMBER = "addmember";
    private static final String SETLABEL = "setlabel";

    // 操作与对应F7控件的映射
    private static final Map<String, String> OP_MAP = new HashMap<>(new HashMap<String, String>() {

        private static final long serialVersionUID = 6480982132388547216L;

        {
            // afterDoOperation looks up the operation key here and clicks the mapped control. Keys
            // that are not in the map return null, so no picker opens for them.
            put(ADDMEMBER, DEPEMP_F7);
            put(SETTEAMROLE, TEAMROLE_F7);
            put(SETPARENT, PARENT_F7);
            put(SETLABEL, GROUPLABEL_F7);
        }
    });

    /**
     * Page-cache keys written by loadCurrentMemberCache: a JSON list of member ids, a JSON list of
     * person ids, and the leader's member id as a decimal string.
     */
    public static final String CURRENT_POT_MEMBER = "current_pot_member";
    public static final String CURRENT_POT_PERSON = "current_pot_person";
    public static final String CURRENT_POT_LEADER = "current_pot_leader";

    /**
     * Every control here gets this plugin as its BeforeF7SelectListener in initialize. The list
     * includes both the pickers and the entry's own base-data fields, so the same filters apply
     * whether the user edits a cell or uses a picker.
     */
    public static final String[] F7ARR = {DEPEMP_F7, PARENT_F7, GROUPLABEL_F7, TEAMROLE_F7, "parent", "grouplabel", "teamrole"};
    /**
     * Map keys inside the serialized record stored under LEADER_LONG_NUM_RECODE.
     * doChangeTeamLeader writes the record and updateLongNumber reads it.
     */
    public final static String NEW_TEAM_LEADER_NUM = "newTeamLeaderNum";
    public final static String OLD_TEAM_LEADER_NUM = "oldTeamLeaderNum";
    public final static String LEADER_LONG_NUM_RECODE = "leaderLongNumRecode";

    @Override
    public void afterCreateNewData(EventObject event) {
        // Without a parent view nothing loads, because the ids, the batch flag and the leader are
        // all read from the parent.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        // Stores this page id in the parent's cache so the parent can find this sub-page later.
        parentView.getPageCache().put("memberSubPageId", this.getView().getPageId());

        // Both ids come from this view's custom params, and a missing param becomes 0. A non-zero
        // potId takes precedence, so adminOrgId is used only when no pot is given.
        long potId = this.getCustomOfId("potId");
        long adminOrgId = this.getCustomOfId("adminOrgId");
        if (0L != potId) {
            DynamicObject[] memberDys;
            // In batch view, the member ids come from the parent's "potMemberList" param instead
            // of a query by pot.
            if (this.isMemberBatchView()) {
                List<Long> memberIds = (List<Long>) parentView.getFormShowParameter().getCustomParam("potMemberList");
                memberDys = POT_MEMBER_SERVICE.loadDynamicObjectArray(memberIds);
            } else {
                // 编辑 (查询已绑定的成员)
                memberDys = POT_MEMBER_SERVICE.queryMembers(potId);
            }

            // loadEntryData also refreshes the page-cache snapshot, so the F7 filters work as soon
            // as the grid is shown.
            this.loadEntryData(memberDys);
            // 根据单据状态置灰控件
            if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
                // 禁用分录
                this.getView().setEnable(Boolean.FALSE, "entryentity");
                // In view status the row toolbar is hidden as well, which keeps the add and edit
                // operations out of reach.
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
            }
        } else if (0L != adminOrgId){
            // 批量初始化成员名单
            this.dispatch(adminOrgId, this.getTeamLeaderId(), this.getEffectDate());
        }
    }

    /**
     * Starts a realtime job that runs the member-initialisation task as the current user, passing
     * org, leader and effect date. The progress form can be neither backgrounded nor stopped. Its
     * close callback id "taskcloseback" routes the result to closedCallBack and then taskCallBack,
     * which loads the generated rows. A fresh random job id keeps each dispatch distinct.
     */
    private void dispatch(long adminOrgId, long teamLeaderId, Date effectDate) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("pbs");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.opmc.pbs.business.task.PotMemberInsTask");
        Map<String, Object> params = new HashMap<>(16);
        params.put("adminOrgId", adminOrgId);
        params.put("teamLeaderId", teamLeaderId);
        params.put("effectDate", effectDate);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("初始化成员名单", "PotMemberSubPageEdit_0", "opmc-pbs-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Reads the parent's "teamleader" field and returns 0 when there is no parent view or the
     * field is empty. doChangeTeamLeader compares this id with each row's depemp.id.
     */
    private long getTeamLeaderId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return 0L;
        }

        DynamicObject teamLeader = (DynamicObject) parentView.getModel().getValue("teamleader");
        return ObjectUtils.isEmpty(teamLeader) ? 0L : teamLeader.getLong("id");
    }

    /**
     * Falls back to the current time only when there is no parent view. Otherwise it returns the
     * parent's value as is, which can be null.
     */
    private Date getEffectDate() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return new Date();
        }

        return (Date) parentView.getModel().getValue("effectdate");
    }

    /**
     * Sorts the members by role id, builds one row per member, and adds the rows to entryentity in
     * a single batch between beginInit and endInit. The sort uses getTeamRoleId, so a member with
     * role ids 3, 1 and 2 across three records ends up in the order 1, 2, 3.
     */
    private void loadEntryData(DynamicObject[] memberDys) {
        // 按团队角色排序
        memberDys = Arrays.stream(memberDys).sorted((o1, o2) -> {
            Long teamRoleId1 = this.getTeamRoleId(o1);
            Long teamRoleId2 = this.getTeamRoleId(o2);
            return teamRoleId1.compareTo(teamRoleId2);
        }).toArray(DynamicObject[]::new);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The field order here must match the position order of the Object[] passed to addRow
        // below.
        vs.addField("depemp");
        vs.addField("person");
        vs.addField("teamrole");
        vs.addField("parent");
        vs.addField("effectdate");
        vs.addField("grouplabel");
        vs.addField("empposrel");
        vs.addField("cmember");
        vs.addField("longnumber");
        // The leader's member id is taken from the first sorted member with the leader role. If
        // there is none, it falls back to the cached CURRENT_POT_LEADER, which is 0 when absent.
        // Rows added later, for example from the depemp picker, can therefore still default to the
        // existing leader.
        long potTeamLeaderId = Arrays.stream(memberDys).filter(dy -> TeamRoleEnum.TEAM_LEADER.getRoleId().equals(this.getTeamRoleId(dy)))
                .mapToLong(dy -> dy.getLong("id")).findFirst().orElse(this.getPotTeamLeaderId());

        for (DynamicObject memberDy : memberDys) {
            Long teamRoleId = this.getTeamRoleId(memberDy);
            Long parentId = memberDy.getLong("parent.id");

            // 下属的上级默认为团队负责人
            if (!TeamRoleEnum.TEAM_LEADER.getRoleId().equals(teamRoleId) && parentId.equals(0L)) {
                parentId = potTeamLeaderId;
            }

            // The cmember column holds the member's own id, and longnumber is copied exactly as
            // stored.
            vs.addRow(new Object[]{memberDy.get("depemp.id"),
                    memberDy.get("person.id"),
                    teamRoleId,
                    parentId,
                    memberDy.get("effectdate"),
                    memberDy.get("grouplabel"),
                    memberDy.get("empposrel.id"),
                    memberDy.getLong("id"),
                    memberDy.getString("longnumber")});
        }

        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        // 缓存已绑定的成员
        this.loadCurrentMemberCache();
    }

    /**
     * Reads the role from "teamrole.id" when teamrole is a reference. When that reads 0, it reads
     * "teamrole" itself as a long, which covers records that hold the role as a plain id.
     */
    private long getTeamRoleId(DynamicObject memberDy) {
        return memberDy.getLong("teamrole.id") == 0 ? memberDy.getLong("teamrole") : memberDy.getLong("teamrole.id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles three operations: deleteentry, save and close.
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();

        if (StringUtils.equals("deleteentry", source.getOperateKey())) {
            // 不能删除团队负责人
            EntryGrid entryGrid = this.getControl("entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            List<DynamicObject> selectDys = new ArrayList<>(64);
            // If any selected row is the leader, the whole delete is cancelled with a tip before
            // anything is changed. refreshParent runs only after every selected row has passed
            // this check.
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject selectDy = entryEntity.get(selectRow);
                    selectDys.add(selectDy);
                    if (this.isTeamLeader(selectDy)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("团队负责人不能删除，请重新选择。", "PotMemberSubPageEdit_1", "opmc-pbs-formplugin"));
                        return;
                    }
                }
                // Children of the rows being deleted are re-pointed to the leader before the rows
                // disappear.
                this.refreshParent(entryEntity, selectRows);
            }
            // 可编辑的成员直接删除，其余成员Id缓存下来待保存时禁用
            List<Long> deleteMemberIds = selectDys.stream()
                    .filter(selectDy -> selectDy.getDynamicObject("cmember").getBoolean("isedit"))
                    .map(dy -> dy.getDynamicObject("cmember").getLong("id"))
                    .collect(Collectors.toList());
            POT_MEMBER_SERVICE.deleteMemberById(deleteMemberIds);

            // The queue accumulates across several deletes on the same page and is rewritten as
            // JSON each time, so save disables all of them together.
            List<Long> disableMemberIds = this.getIdListOfCache("disableMemberIds");
            disableMemberIds.addAll(selectDys.stream()
                    .filter(selectDy -> !selectDy.getDynamicObject("cmember").getBoolean("isedit"))
                    .map(dy -> dy.getDynamicObject("cmember").getLong("id")).collect(Collectors.toList()));
            getView().getPageCache().put("disableMemberIds", SerializationUtils.toJsonString(disableMemberIds));

        } else if (StringUtils.equals("save", source.getOperateKey())) {
            // The pot id comes from the parent model's "id". saveMembers receives the rows plus
            // the cached member-id snapshot, and then every queued non-editable member is
            // disabled.
            Long potId = (Long) this.getView().getParentView().getModel().getValue("id");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> potMemberIds = this.getIdListOfCache(CURRENT_POT_MEMBER);
            // 保存下属成员
            POT_MEMBER_SERVICE.saveMembers(entryEntity, potId, potMemberIds);
            POT_MEMBER_SERVICE.disableMemberById(this.getIdListOfCache("disableMemberIds"));
        } else if (StringUtils.equals("close",source.getOperateKey())) {
            // On close, every grid row whose cmember is marked isedit has its member record
            // deleted through the service.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> editMemberIds = entryEntity.stream().filter(selectDy -> selectDy.getDynamicObject("cmember").getBoolean("isedit"))
                    .map(dy -> dy.getDynamicObject("cmember").getLong("id")).collect(Collectors.toList());

            POT_MEMBER_SERVICE.deleteMemberById(editMemberIds);
        }
    }

    /**
     * For each selected row, the rows whose parent_id equals that member get the leader as parent,
     * and their long number becomes leader number + "." + child number, for example "L01.C07".
     * Setting parent afterwards fires propertyChanged, which runs setGroupLeader and
     * updateLongNumber on that row. When no leader row exists, the selected row is skipped.
     */
    private void refreshParent(DynamicObjectCollection entryEntity, int[] selectRows) {
        for (int selectRow : selectRows) {
            DynamicObject selectDy = entryEntity.get(selectRow);
            long cMemberId = selectDy.getDynamicObject("cmember").getLong("id");
            DynamicObject teamLeader = getTeamLeader(entryEntity);
            if (teamLeader == null) {
                continue;
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject member = entryEntity.get(i);
                if (cMemberId == member.getLong("parent_id")){
                    String teamLeaderNum = teamLeader.getString("number");
                    String cNum = member.getDynamicObject("cmember").getString("number");
                    this.getModel().setValue("longnumber", teamLeaderNum + "." + cNum, i);
                    this.getModel().setValue("parent",teamLeader.getLong("id"),i);
                }
            }
        }
    }

    /**
     * Returns the cmember of the first row whose stored member has the leader role, or null if no
     * such row exists. The role is read from cmember, not from the row's teamrole cell.
     */
    private DynamicObject getTeamLeader(DynamicObjectCollection entryEntity) {
        DynamicObject teamLeaderRow = entryEntity.stream()
                .filter(dy -> {
                    DynamicObject memberDy = dy.getDynamicObject("cmember");
                    Long teamRoleId = this.getTeamRoleId(memberDy);
                    return TeamRoleEnum.TEAM_LEADER.getRoleId().equals(teamRoleId);
                })
                .findFirst()
                .orElse(null);
        return teamLeaderRow == null ? null : teamLeaderRow.getDynamicObject("cmember");
    }

    /**
     * Judges the row by its stored member's role, so an unsaved edit to the teamrole cell does not
     * change the result.
     */
    private boolean isTeamLeader(DynamicObject selectDy) {
        long teamRoleId = this.getTeamRoleId(selectDy.getDynamicObject("cmember"));
        return TeamRoleEnum.TEAM_LEADER.getRoleId().equals(teamRoleId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Opens the picker mapped to the operation, then handles deleteentry, updateteamleader and
        // save in batch view.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        String f7Key = OP_MAP.get(operateKey);
        if (!ObjectUtils.isEmpty(f7Key)) {
            // 新增成员不校验
            if (StringUtils.equals(ADDMEMBER, operateKey)) {
                this.clickF7(f7Key);
                // 1. 除新增外的其它操作；2. 选择了成员
            } else if (this.isMustSelectRows() && !isTeamLeaderOp(operateKey)) {
                this.clickF7(f7Key);
            }
        }

        if ("deleteentry".equals(operateKey)) {
            // Rows have just been removed, so the id snapshot is rebuilt.
            this.loadCurrentMemberCache();
        } else if ("updateteamleader".equals(operateKey)) {
            this.doChangeTeamLeader();
        } else if ("save".equals(operateKey) && isMemberBatchView()){
            long potId = this.getCustomOfId("potId");
            DynamicObject[] memberList = POT_MEMBER_SERVICE.queryMembers(potId);
            // Members without a parent add 0 to the set, and 0 never matches a real member id.
            Set<Long> parentIds = Arrays.stream(memberList).map(member -> {
                DynamicObject dy = member.getDynamicObject("parent");
                if (ObjectUtils.isEmpty(dy)) {
                    return 0L;
                }
                return dy.getLong("id");
            }).collect(Collectors.toSet());
            for (DynamicObject member : memberList) {
                long currentId = member.getLong("id");
                if (!parentIds.contains(currentId)) {
                    continue;
                }

                if (member.getLong("teamrole_id") == TeamRoleEnum.TEAM_MEMBER.getRoleId()) {
                    member.set("teamrole", TeamRoleEnum.GROUP_LEADER.getRoleId());
                }
            }
            POT_MEMBER_SERVICE.updateDatas(memberList);
        }
    }

    /**
     * Takes the new leader from the parent form and appends a member row for them if none exists.
     * It then demotes the old leader, promotes the new one, and re-points or re-prefixes every
     * other row.
     */
    private void doChangeTeamLeader() {
        long teamLeaderId = this.getTeamLeaderId();
        DynamicObjectCollection memberList = this.getModel().getEntryEntity("entryentity");
        List<Long> memberIdList = memberList.stream().map(member -> member.getLong("depemp.id")).collect(Collectors.toList());

        // Membership is matched on depemp.id, the same kind of id that getTeamLeaderId returns.
        if (!memberIdList.contains(teamLeaderId)) {
            DynamicObject[] memberDys = POT_MEMBER_SERVICE.initPotMemberByDepEmp(Collections.singletonList(teamLeaderId),
                    teamLeaderId,
                    this.getEffectDate(),
                    false);
            this.loadEntryData(memberDys);
        }

        // If no row matches the leader's depemp id, even after the append, a tip is shown and
        // nothing further changes.
        DynamicObject newTeamLeader = memberList.stream()
                .filter(member -> member.getLong("depemp.id") == teamLeaderId)
                .findFirst()
                .orElse(null);

        if (ObjectUtils.isEmpty(newTeamLeader)) {
            this.getView().showTipNotification(ResManager.loadKDString("该团队不存在团队负责人，请联系管理员进行维护", "PotMemberSubPageEdit_2", "opmc-pbs-formplugin"));
            return;
        }

        // These are the new leader's stored number and long number. Both are used to rewrite the
        // long numbers of rows that are not re-parented.
        DynamicObject newCMember = newTeamLeader.getDynamicObject("cmember");
        long newTeamLeaderMid = newCMember.getLong("id");
        HashMap<String, String> leaderLongNumRecode = new HashMap<>(16);
        String newTeamLeaderNum = newCMember.getString("number");
        String newTeamLeaderLongNum = newCMember.getString("longnumber");
        leaderLongNumRecode.put(NEW_TEAM_LEADER_NUM, newTeamLeaderNum);

        DynamicObject oldTeamLeader = memberList.stream().map(member -> member.getDynamicObject("cmember"))
                .filter(cMember -> TeamRoleEnum.TEAM_LEADER.getRoleId().equals(this.getTeamRoleId(cMember)) && cMember.getLong("id") != newTeamLeaderMid)
                .findFirst().orElse(null);
        // With no other leader present, the old values are "" and 0, so no row is demoted, and
        // updateLongNumber skips its leader rewrite.
        String oldTeamLeaderNum = oldTeamLeader == null ? "" : oldTeamLeader.getString("number");
        long oldTeamLeaderMid = oldTeamLeader == null ? 0L : oldTeamLeader.getLong("id");
        //缓存的老负责人long number和新负责人长码中的number码
        leaderLongNumRecode.put(OLD_TEAM_LEADER_NUM, oldTeamLeaderNum);
        // The record is written before any parent is set below, because that setValue fires
        // propertyChanged, and updateLongNumber reads this record there. With old number A and
        // new number B, the old leader's row ends up as B.A.
        this.getPageCache().put(LEADER_LONG_NUM_RECODE, SerializationUtils.serializeToBase64(leaderLongNumRecode));
        for (int i = 0; i < memberList.size(); i++) {
            DynamicObject member = memberList.get(i);
            DynamicObject cMember = member.getDynamicObject("cmember");
            boolean isNewTeamLeader = member.getLong("depemp.id") == teamLeaderId;
            
            // The old leader is demoted to TEAM_MEMBER and placed under the new leader.
            if (cMember.getLong("id") == oldTeamLeaderMid) {
                this.getModel().setValue("teamrole", TeamRoleEnum.TEAM_MEMBER.getRoleId(), i);
                this.getModel().setValue("parent", newTeamLeaderMid, i);
            } else if (isNewTeamLeader) {
                this.getModel().setValue("teamrole", TeamRoleEnum.TEAM_LEADER.getRoleId(), i);
                this.getModel().setValue("longnumber", newTeamLeaderNum, i);
                this.getModel().setValue("parent", null, i);
            } else {
                // Direct reports of the old leader move under the new leader, and their long
                // number is then rebuilt by propertyChanged.
                if (oldTeamLeaderMid == member.getLong("parent_id")) {
                    this.getModel().setValue("parent", newTeamLeaderMid, i);
                } else {
                    // Other rows keep their parent and only have their prefix rewritten. Example:
                    // the new leader is B with stored long number "A.B", so "A.B.C" becomes "B" +
                    // ".C" = "B.C". With old leader A, "A.X.Y" becomes "B.X.Y". The source is
                    // cmember's stored long number.
                    String longNum = cMember.getString("longnumber");
                    if (longNum.startsWith(newTeamLeaderLongNum + ".")) {
                        longNum = newTeamLeaderNum + longNum.substring(newTeamLeaderLongNum.length());
                    } else if (longNum.startsWith(oldTeamLeaderNum + ".")) {
                        longNum = newTeamLeaderNum + longNum.substring(oldTeamLeaderNum.length());
                    }
                    this.getModel().setValue("longnumber", longNum, i);
                }
            }
        }

        // The snapshot is refreshed so the cached leader id points at the new leader.
        this.loadCurrentMemberCache();
        this.getView().getParentView().sendFormAction(this.getView());
    }

    /**
     * Returns true, with a tip, only for setteamrole or setparent when any selected row is the
     * leader.
     */
    private boolean isTeamLeaderOp(String operateKey) {
        if (StringUtils.equals(SETTEAMROLE, operateKey) || StringUtils.equals(SETPARENT, operateKey)) {
            EntryGrid entry = this.getControl("entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                if (isTeamLeader(entryEntity.get(selectRow))) {
                    this.getView().showTipNotification(ResManager.loadKDString("团队负责人不能修改。", "PotMemberSubPageEdit_3", "opmc-pbs-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Member and person ids come from each row's cmember, with 0 for a row without one. In batch
     * view, all stored pot members are appended, so the pickers exclude them too, and their leader
     * is used when the grid has none. A leader id of 0 is written when no leader is found.
     */
    private void loadCurrentMemberCache() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Long> currentMemberIds = entryEntity.stream().map(
                dy -> dy != null && dy.getDynamicObject("cmember") != null ? dy.getDynamicObject("cmember").getLong("id") : 0L
        ).collect(Collectors.toList());
        List<Long> currentPersonIds = entryEntity.stream().map(
                dy -> dy != null && dy.getDynamicObject("cmember") != null ? dy.getDynamicObject("cmember").getLong("person.id") : 0L
        ).collect(Collectors.toList());

        DynamicObject teamLeader = this.getTeamLeader(entryEntity);

        if (this.isMemberBatchView()) {
            long potId = this.getCustomOfId("potId");
            DynamicObject[] members = POT_MEMBER_SERVICE.queryMembers(potId);
            List<Long> memberIds = Arrays.stream(members).map(member -> member.getLong("id")).collect(Collectors.toList());
            currentMemberIds.addAll(memberIds);
            List<Long> personIds = Arrays.stream(members).map(member -> member.getLong("person.id")).collect(Collectors.toList());
            currentPersonIds.addAll(personIds);

            if (teamLeader == null) {
                teamLeader = Arrays.stream(members).filter(member -> {
                    Long teamRoleId = this.getTeamRoleId(member);
                    return TeamRoleEnum.TEAM_LEADER.getRoleId().equals(teamRoleId);
                }).findFirst()
                        .orElse(null);
            }
        }

        this.getPageCache().put(CURRENT_POT_LEADER, String.valueOf(teamLeader == null ? 0L : teamLeader.getLong("id")));
        this.getPageCache().put(CURRENT_POT_MEMBER, SerializationUtils.toJsonString(currentMemberIds));
        this.getPageCache().put(CURRENT_POT_PERSON, SerializationUtils.toJsonString(currentPersonIds));
    }

    /**
     * Returns false when there is no parent view or the "isMemberBatchView" param is absent.
     */
    private boolean isMemberBatchView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        }
        Boolean isMemberBatchView = (Boolean) parentView.getFormShowParameter().getCustomParam("isMemberBatchView");
        return isMemberBatchView != null && isMemberBatchView;
    }

    /**
     * Parses the param's string form, so Integer 5 and "5" both give 5L, and an absent param gives
     * 0.
     */
    private long getCustomOfId(String key) {
        Object customParam = this.getView().getFormShowParameter().getCustomParam(key);
        return customParam == null ? 0L : Long.parseLong(customParam.toString());
    }

    /**
     * 是否已选择成员，未选择时给出提示
     */
    private boolean isMustSelectRows() {
        // 判断是否选择了成员
        EntryGrid entry = this.getControl("entryentity");
        // An empty selection shows a tip and returns false, so callers can skip opening a picker.
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成员", "PotMemberSubPageEdit_4", "opmc-pbs-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Opens the picker as if it had been clicked. The user's choice comes back through
     * propertyChanged.
     */
    private void clickF7(String f7) {
        BasedataEdit baseData = this.getControl(f7);
        baseData.click();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 以下是手工设置分录的F7等属性时，触发的值设置
        if (StringUtils.equals("cmember", args.getProperty().getName())) {
            // Changes to cmember are ignored.
            return;
        }

        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case DEPEMP_F7:
                // 未选择时不处理
                DynamicObjectCollection depEmps = (DynamicObjectCollection) this.getModel().getValue(DEPEMP_F7);
                // Clearing the picker at the end of this branch fires this event again with an
                // empty value, and that event stops here.
                if (ObjectUtils.isEmpty(depEmps)) {
                    return;
                }
                // 选择了新增的团队成员
                List<Long> depEmpIds = depEmps.stream().map(depEmp -> depEmp.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // New member records are built for the picked ids with the current leader and
                // effect date, then appended to the grid with loadEntryData.
                DynamicObject[] memberDys = POT_MEMBER_SERVICE.initPotMemberByDepEmp(depEmpIds, this.getTeamLeaderId(), this.getEffectDate(), false);
                this.loadEntryData(memberDys);
                // 清空F7的选择值
                depEmps.clear();
                this.getModel().setValue(DEPEMP_F7, depEmps);
                break;
            case TEAMROLE_F7:
                this.setF7Value2Entry(TEAMROLE_F7, "teamrole");
                break;
            case PARENT_F7:
                this.setF7Value2Entry(PARENT_F7, "parent");
                break;
            case "parent":
                // Only the first change is used, and its row index identifies the edited row.
                ChangeData[] changeSet = args.getChangeSet();
                DynamicObject parent = (DynamicObject) changeSet[0].getNewValue();
                DynamicObjectCollection memberList = this.getModel().getEntryEntity("entryentity");
                // A cleared parent skips both the promotion and the long-number rebuild.
                if (!ObjectUtils.isEmpty(parent)) {
                    // 下属成员中存在 parent成员时，设为组长
                    this.setGroupLeader(parent.getLong("id"), memberList);
                    // 改变了上级，修改下属longnum
                    this.updateLongNumber(parent, memberList, changeSet[0].getRowIndex());
                }
                break;
            case GROUPLABEL_F7:
                this.setF7Value2Entry(GROUPLABEL_F7, "grouplabel");
                break;
            default:
                break;
        }
    }

    /**
     * Promotes the row whose cmember id equals the new parent to GROUP_LEADER, unless its teamrole
     * cell already holds the leader or group-leader role. Example: if B is given parent A and A is
     * a team member, A becomes a group leader.
     */
    private void setGroupLeader(long pMemberId, DynamicObjectCollection memberList) {
        for (int i = 0; i < memberList.size(); i++) {
            long cMemberId = memberList.get(i).getDynamicObject("cmember").getLong("id");
            if (cMemberId != pMemberId) {
                continue;
            }

            long teamRoleId = memberList.get(i).getDynamicObject("teamrole").getLong("id");
            if (TeamRoleEnum.TEAM_LEADER.getRoleId().equals(teamRoleId) || TeamRoleEnum.GROUP_LEADER.getRoleId().equals(teamRoleId)) {
                // 团队负责人、组长不处理
                continue;
            }

            // This change fires propertyChanged for "teamrole", which falls to the default branch.
            this.getModel().setValue("teamrole", TeamRoleEnum.GROUP_LEADER.getRoleId(), i);
        }
    }

    /**
     * 1) 找到被改变上级的成员的上级，即为新parent及新parent的longnumber
     * 2) 找到被改变上级的成员的number，追加到新上级的longnumber之后
     */
    private void updateLongNumber(DynamicObject parent, DynamicObjectCollection memberList, int rowIndex) {
        // Without a leader-change record, the result is the parent's stored long number plus "."
        // plus the child number. For example, parent "A.P" and child C give "A.P.C".
        String pLongNumber = parent.getString("longnumber");
        DynamicObject cMember = memberList.get(rowIndex).getDynamicObject("cmember");
        String cNumber = cMember.getString("number");
        String leaderLongNumRecode = this.getPageCache().get(LEADER_LONG_NUM_RECODE);
        // doChangeTeamLeader writes the record and nothing in this class removes it, so later
        // parent edits on this page apply the same rewrite.
        if (HRStringUtils.isNotEmpty(leaderLongNumRecode)) {
            Map<String, String> longNumRecodeMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(leaderLongNumRecode);
            String oldTeamLeaderNum = longNumRecodeMap.get(OLD_TEAM_LEADER_NUM);
            String newTeamLeaderNum = longNumRecodeMap.get(NEW_TEAM_LEADER_NUM);
            if (HRStringUtils.isNotEmpty(oldTeamLeaderNum) && HRStringUtils.isNotEmpty(newTeamLeaderNum)) {
                //如果将修改上级的人是老负责人
                if (cNumber.equals(oldTeamLeaderNum) && newTeamLeaderNum.equals(parent.getString("number"))) {
                    pLongNumber = pLongNumber.replaceAll(pLongNumber, newTeamLeaderNum);
                } else if (pLongNumber.startsWith(oldTeamLeaderNum + ".")) {
                    if (pLongNumber.contains(newTeamLeaderNum))
                    pLongNumber = pLongNumber.replaceAll("." + newTeamLeaderNum, "");
                    pLongNumber = newTeamLeaderNum + pLongNumber.substring(oldTeamLeaderNum.length());
                }
            }
        }
        this.getModel().setValue("longnumber", pLongNumber + "." + cNumber, rowIndex);
    }

    private long getPotTeamLeaderId() {
        // Returns the cached leader id, or 0 when nothing has been cached yet.
        String idStr = this.getPageCache().get(CURRENT_POT_LEADER) == null ? "0" : this.getPageCache().get(CURRENT_POT_LEADER);
        return Long.parseLong(idStr);
    }

    /**
     * Copies the picker's value onto every selected row, then empties the picker. The emptying
     * fires propertyChanged again, which stops at the empty check here. For "parent", each row's
     * setValue runs the parent branch for that row.
     */
    private void setF7Value2Entry(String f7Name, String entryField) {
        Object f7Value = this.getModel().getValue(f7Name);
        if (ObjectUtils.isEmpty(f7Value)) {
            return;
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            this.getModel().setValue(entryField, f7Value, selectRow);
        }

        this.getModel().setValue(f7Name, null);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The entry's "parent" field shows the person name through afterBindingData and gets the
        // F7 filter. The loop then adds the F7 filter to every control in F7ARR.
        BasedataEdit parent = this.getControl("parent");
        if (!HRObjectUtils.isEmpty(parent)) {
            parent.addBasedataEditListener(this);
        }
        parent.addBeforeF7SelectListener(this);

        for (String f7 : F7ARR) {
            BasedataEdit basedataEdit = this.getControl(f7);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindingData(AfterBindingDataEvent event) {
        // Displays the bound record's person name and lets the field be searched by person number.
        DynamicObject bindObject = (DynamicObject) event.getDataEntity();
        String personName = bindObject.getString("person.name");
        event.setDisplayProp(personName);
        event.setEditSearchProp(bindObject.getString("person.number"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Builds at most one extra filter for the picker that is opening and adds it to the event.
        String f7 = ((Control) beforeF7SelectEvent.getSource()).getKey();
        QFilter customQFilter = null;
        if (StringUtils.equals(DEPEMP_F7, f7)) {
            List<Long> potPerson = this.getIdListOfCache(CURRENT_POT_PERSON);

            // Restricts the depemp picker to fixed labor-relation type and status ids, and
            // excludes persons already cached as team members.
            customQFilter = new QFilter("hrpi_empentrel.laborreltype.id", "in", 1010L);
            customQFilter.and(new QFilter("hrpi_empentrel.laborrelstatus.id", "in", new Long[]{1010L, 1020L}));

            if (!ObjectUtils.isEmpty(potPerson)) {
                customQFilter.and(new QFilter("person", "not in", potPerson));
            }
        } else if (StringUtils.equals(PARENT_F7, f7) || StringUtils.equals("parent", f7)) {
            // Offers the cached member ids minus each selected row and all its descendants,
            // matched by long-number prefix plus ".". Example: selected "A.C" excludes "A.C" and
            // "A.C.D" but keeps "A.CX".
            List<Long> potMemberIds = this.getIdListOfCache(CURRENT_POT_MEMBER);
            
            // 不能选择自己及自己的下属
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection memberList = this.getModel().getEntryEntity("entryentity");
            for (int row : selectRows) {
                String longNum = memberList.get(row).getDynamicObject("cmember").getString("longnumber");
                List<Long> idList = memberList.stream().filter(member ->
                                (member.getString("longnumber") + ".").startsWith(longNum + "."))
                        .map(member -> member.getDynamicObject("cmember"))
                        .map(member -> member.getLong("id"))
                        .collect(Collectors.toList());

                potMemberIds.removeAll(idList);
            }
            // When no ids remain, getFilter returns the null passed in and no filter is added.
            customQFilter = this.getFilter(customQFilter, potMemberIds);
        } else if (StringUtils.equals(GROUPLABEL_F7, f7) || StringUtils.equals("grouplabel", f7)) {
            // Label ids come from the parent's "current_pot_label" cache. With none, the picker is
            // limited to labels of this pot.
            String labelIdStr = this.getView().getParentView().getPageCache().get("current_pot_label");
            List<Long> labelIds;
            if (StringUtils.isEmpty(labelIdStr)) {
                labelIds = new ArrayList<>(10);
            } else {
                labelIds = (List<Long>) SerializationUtils.fromJsonString(labelIdStr, List.class);
            }

            customQFilter = this.getFilter(customQFilter, labelIds);
            customQFilter = customQFilter == null ? new QFilter("pot", "=", this.getCustomOfId("potId")) : customQFilter;
        } else if (StringUtils.equals(TEAMROLE_F7, f7) || StringUtils.equals("teamrole", f7)) {
            // When isCanChangeRole is false with no selection, no filter is added and the picker
            // opens unrestricted.
            if (this.isCanChangeRole(beforeF7SelectEvent)) {
                // 只允许组长、组员两种团队角色
                List<Long> roleIds = new ArrayList<>(8);
                roleIds.add(TeamRoleEnum.GROUP_LEADER.getRoleId());
                roleIds.add(TeamRoleEnum.TEAM_MEMBER.getRoleId());
                customQFilter = new QFilter("id", "in", roleIds);
            }
        }

        if (customQFilter != null) {
            beforeF7SelectEvent.getCustomQFilters().add(customQFilter);
        }
    }

    /**
     * Checks only the first selected row. A row with no role may change. A group leader who still
     * parents another row cancels the picker with a tip.
     */
    private boolean isCanChangeRole(BeforeF7SelectEvent beforeF7SelectEvent) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length <= 0) {
            return false;
        }

        // 取第一个选中的成员
        int selectRow = selectRows[0];
        DynamicObjectCollection memberList = this.getModel().getEntryEntity("entryentity");
        DynamicObject member = memberList.get(selectRow);
        DynamicObject teamRole = member.getDynamicObject("teamrole");
        if (ObjectUtils.isEmpty(teamRole)) {
            return true;
        }

        long selectRoleId = teamRole.getLong("id");
        long memberId = member.getDynamicObject("cmember").getLong("id");
        if (selectRoleId == TeamRoleEnum.GROUP_LEADER.getRoleId()) {
            Set<Long> parentIds = memberList.stream().map(row -> {
                DynamicObject dy = row.getDynamicObject("parent");
                if (ObjectUtils.isEmpty(dy)) {
                    return 0L;
                }
                return dy.getLong("id");
            }).collect(Collectors.toSet());

            if (parentIds.contains(memberId)) {
                this.getView().showTipNotification(ResManager.loadKDString("该成员在团队中还有下属，不能变更团队角色", "PotMemberSubPageEdit_5", "opmc-pbs-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return false;
            }
        }

        return true;
    }

    /**
     * 获取缓存中的 IDList (person、members)
     *
     * @param cacheKey 从缓存中取个人、成员等
     */
    private List<Long> getIdListOfCache(String cacheKey) {
        // A missing or empty entry yields a new mutable list, which callers such as the delete
        // path add to.
        String potMemberStr = this.getPageCache().get(cacheKey);
        if (HRStringUtils.isEmpty(potMemberStr)) {
            return new ArrayList<>(10);
        } else {
            return (List<Long>) SerializationUtils.fromJsonString(potMemberStr, List.class);
        }
    }

    /**
     * Replaces the given filter with an id filter when the ids are non-empty. Otherwise it returns
     * the given filter unchanged.
     */
    private QFilter getFilter(QFilter customQFilter, List<Long> ids) {
        if (!ObjectUtils.isEmpty(ids)) {
            customQFilter = new QFilter("id", "in", ids);
        }
        return customQFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the initialisation job's callback is handled here.
        if (!StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        this.taskCallBack(returnData);
    }

    /**
     * Returns quietly when any step is missing: the task info, the task's end, its data, or the
     * "memberDys" entry. That entry holds a base64-serialized DynamicObject array, which is loaded
     * as in afterCreateNewData, including the view-status lock.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (!result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            String data = taskInfo.getData();
            if (HRStringUtils.isEmpty(data)) {
                return;
            }
            Map<String, Object> memberDyMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
            if (ObjectUtils.isEmpty(memberDyMap)) {
                return;
            }
            Object memberDys = memberDyMap.get("memberDys");
            if (ObjectUtils.isEmpty(memberDys)) {
                return;
            }
            DynamicObject[] memberArr = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(memberDys.toString());
            if (memberArr == null) {
                return;
            }
            this.loadEntryData(memberArr);
            // 根据单据状态置灰控件
            if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
                // 禁用分录
                this.getView().setEnable(Boolean.FALSE, "entryentity");
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
            }
        }

    }

}
