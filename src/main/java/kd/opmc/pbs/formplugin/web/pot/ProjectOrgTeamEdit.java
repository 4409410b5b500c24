/*
 * Drives the edit form of a project organization team: it sets F7 filters and tab handling, keeps
 * the reference org, team leader, root flag and effect date in step, and embeds a member sub page
 * and a label sub page in containers. Changing the reference org copies it into adminorg, may ask
 * before clearing members, then takes the org's main charge person as leader and rebuilds the
 * member page. In EDIT status a leader change is tracked in the page cache and must be confirmed
 * before the user can move to the member tab. Save first runs validate operations on both sub
 * pages. After a successful main save it saves both sub pages too, then closes or reloads the
 * form. Page cache keys and the IS_CONFIRM_OP custom parameter are the state these handlers share.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService;
import kd.opmc.pbs.business.domain.pot.enums.POTStatusEnum;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;

/**
 * @description: 项目组织团队编辑页
 */
public class ProjectOrgTeamEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Single service instance used to read an org's main charge info and to check whether a team
     * may still be modified.
     */
    private static final ProjectOrgTeamApplicationService POT_SERVICE = ProjectOrgTeamApplicationService.getInstance();
    /**
     * Callback id for the prompt shown when an already chosen reference org is replaced.
     */
    public static final String ADMIN_ORG_CONFIRM = "adminOrgConfirm";
    public static final String IS_CONFIRM_OP = "isConfirmOp";
    public static final String OLD_ADMIN_ORG = "oldAdminOrg";
    /**
     * Page cache flag set by initMemberInfo just before it writes the leader, and removed after
     * the next leader change or after the org confirm callback.
     */
    public static final String IS_ADMIN_ORG_CHANGE = "isAdminOrgChange";
    public static final String TRUE = "true";
    public static final String IS_TEAM_LEADER_CHANGE = "isTeamLeaderChange";
    /**
     * Page cache key for the leader id as it was before the first edit, so changing the leader
     * back to it is not treated as a change.
     */
    public static final String ORIGIN_TEAM_LEADER_ID = "originTeamLeaderId";

    @Override
    public void initialize() {
        super.initialize();
        // All three F7 fields route to beforeF7Select, which filters parent by longnumber and both
        // person fields by employment relation.
        BasedataEdit parent = this.getControl("parent");
        parent.addBeforeF7SelectListener(this);
        BasedataEdit teamLeader = this.getControl("teamleader");
        teamLeader.addBeforeF7SelectListener(this);
        BasedataEdit teamManager = this.getControl("teammanager");
        teamManager.addBeforeF7SelectListener(this);
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Tab tab = getView().getControl("tabap");
        // The tab control may be absent from the layout, so the listener is added only when it
        // exists.
        if (!ObjectUtils.isEmpty(tab)){
            tab.addTabSelectListener(this);//页签控件添加标签页被选中事件
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Only selecting the member tab is guarded; any other tab switches freely.
        if (!HRStringUtils.equals(tabKey, "tabpageap1")){
            return;
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String isTeamLeaderChange = getView().getPageCache().get(IS_TEAM_LEADER_CHANGE);
        // For example, if the leader was changed from 100 to 200 and not yet saved, the flag is
        // "true" and the user must confirm before seeing members built on the old leader.
        if (status.equals(OperationStatus.EDIT) && HRStringUtils.isNotEmpty(isTeamLeaderChange) && isTeamLeaderChange.equals(TRUE)){
            String msg = ResManager.loadKDString("变更团队负责人将重构团队汇报关系，是否保存此变更？", "ProjectOrgTeamEdit_0", "opmc-pbs-formplugin");
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_TEAM_LEADER_CHANGE, this));
            // Moves the user back to the basic tab; confirmCallBack opens the member tab again
            // only if the user answers Yes.
            Tab tab = (Tab) evt.getSource();//获取当前选中的tab
            tab.activeTab("tabpageap");//活动页签
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Only new teams get this caption; edit and view keep the default one.
        if (args.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            args.getFormShowParameter().setCaption(ResManager.loadKDString("新设团队", "ProjectOrgTeamEdit_1", "opmc-pbs-formplugin"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        // This flag is set in confirmCallBack before that callback writes adminorg and reforg, so
        // reverting or refilling the org there does not prompt again. The callback clears it when
        // it is done.
        Boolean isConfirmOp = (Boolean) getView().getFormShowParameter().getCustomParam(IS_CONFIRM_OP);
        if (!ObjectUtils.isEmpty(isConfirmOp) && isConfirmOp) {
            return;
        }

        String name = args.getProperty().getName();

        switch (name) {
            case "reforg":
                // Whatever reforg holds, null included, is mirrored into adminorg, because
                // getAdminOrgId, the member page and the label page all read adminorg.
                Object refOrg = this.getModel().getValue("reforg");
                this.getModel().setValue("adminorg", refOrg);
                // Passes the reforg change set, so the old value checked there is the previous
                // reference org.
                doAdminOrgChange(args);
                break;
            case "isrootnode":
                initRootNodeChange();
                break;
            case "teamleader":
                String isAdminOrgChange = getPageCache().get(IS_ADMIN_ORG_CHANGE);
                OperationStatus status = getView().getFormShowParameter().getStatus();
                // initMemberInfo sets IS_ADMIN_ORG_CHANGE just before it writes the leader, so a
                // leader filled in from the reference org does not rebuild the member page here.
                // initOrgChangeInfo rebuilds it right afterwards. The flag is removed below, or by
                // confirmCallBack, so it only covers that one change.
                if (!StringUtils.equals(isAdminOrgChange, TRUE) && status.equals(OperationStatus.ADDNEW)) {
                    showMemberSubPage();
                } else {
                    // With the flag set, a leader filled in from the org is still recorded as a
                    // leader change, in ADDNEW as well as in EDIT.
                    isChangeTeamLeader(args);
                }
                getPageCache().remove(IS_ADMIN_ORG_CHANGE);
                break;
            case "effectdate":
                // The status is recalculated from enable and the new effect date only when the
                // effect date is edited.
                String enable = (String) this.getModel().getValue("enable");
                Date effectDate = (Date) this.getModel().getValue("effectdate");
                POTStatusEnum statusEnum = POTStatusEnum.calculateTeamStatus(enable, effectDate);
                this.getModel().setValue("teamstatus", statusEnum.getValue());
                break;
        }

    }


    private void isChangeTeamLeader(PropertyChangedArgs args) {

        // Only the first entry of the change set is read; when the leader is cleared or first set,
        // one side is empty and nothing is tracked.
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (ObjectUtils.isEmpty(oldValue) || ObjectUtils.isEmpty(newValue)){
            return;
        }

        // Only the first change stores the original id. Example: original 100 and changed to 200
        // stores 100 and sets "true"; changing back to 100 then compares 100 with 100 and sets
        // "false".
        String originTeamLeaderId = getView().getPageCache().get(ORIGIN_TEAM_LEADER_ID);
        if (HRStringUtils.isEmpty(originTeamLeaderId)){
            String teamLeaderId = String.valueOf(oldValue.getLong("id"));
            getView().getPageCache().put(ORIGIN_TEAM_LEADER_ID, teamLeaderId);
            originTeamLeaderId = teamLeaderId;
        }
        getView().getPageCache().put(IS_TEAM_LEADER_CHANGE, Long.parseLong(originTeamLeaderId) != newValue.getLong("id") ? TRUE : "false");

    }


    private void updateTeamLeader() {
        // The sub page is found by the id kept under memberSubPageId; if no such view exists, the
        // member entries are not updated.
        String memberSubPageId = getView().getPageCache().get("memberSubPageId");
        IFormView view = getView().getView(memberSubPageId);
        if (null != view) {
            view.invokeOperation("updateteamleader");
        }
    }



    /**
     * 初始化是否为根项目组织切换状态
     */
    private void initRootNodeChange() {
        // A root team has no parent, so parent is made read-only and optional and any chosen
        // parent is cleared.
        Boolean isRootNode = (Boolean) this.getModel().getValue("isrootnode");

        this.getView().setEnable(!isRootNode, "parent");
        ParentBasedataEdit parent = this.getControl("parent");
        parent.setMustInput(!isRootNode);

        if (isRootNode) {
            this.getModel().setValue("parent", null);
        }
    }

    /**
     * 参照组织变化后，直接带出团队负责人；若原已选择参照组织，提示用户是否继续，继续则清空当前成员信息
     *
     * @param args
     */
    private void doAdminOrgChange(PropertyChangedArgs args) {
        DynamicObject oldAdminOrg = (DynamicObject) args.getChangeSet()[0].getOldValue();
        // With no previous reference org there are no members to lose, so the leader and member
        // page are loaded without asking.
        if (ObjectUtils.isEmpty(oldAdminOrg)) {// 第一次选择参照组织
            initMemberInfo();
            initOrgChangeInfo();
        } else {
            // The old id is kept so the Cancel branch of confirmCallBack can restore both org
            // fields.
            this.getPageCache().put(OLD_ADMIN_ORG, String.valueOf(oldAdminOrg.getLong("id")));
            String msg = ResManager.loadKDString("参照组织团队变化会清空当前成员信息，是否继续？", "ProjectOrgTeamEdit_2", "opmc-pbs-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ADMIN_ORG_CONFIRM, this));
        }
    }

    private void initMemberInfo() {
        Long adminOrgId = getAdminOrgId();
        // Only the depemp value of the first returned row is used as the leader; when that value
        // is null the leader is set to 0.
        List<Map<String, Object>> mainChargeInfo = POT_SERVICE.getMainChargeInfoByOrg(adminOrgId);
        if (!ObjectUtils.isEmpty(mainChargeInfo)) {
            getPageCache().put(IS_ADMIN_ORG_CHANGE, TRUE);
            Object depEmp = mainChargeInfo.get(0).get("depemp");
            this.getModel().setValue("teamleader", null == depEmp ? 0L : Long.parseLong(depEmp.toString()));
        }
    }

    private Long getAdminOrgId() {
        DynamicObject adminOrg = (DynamicObject) this.getModel().getValue("adminorg");
        // Returns 0 when no admin org is set; showMemberSubPage uses 0 to skip opening the member
        // page.
        return ObjectUtils.isEmpty(adminOrg) ? 0L : adminOrg.getLong("id");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equals(callBackId, ADMIN_ORG_CONFIRM)) {
            // Set before any field is written, so the leader and org writes below return early in
            // propertyChanged instead of prompting or tracking again.
            this.getView().getFormShowParameter().setCustomParam(IS_CONFIRM_OP, Boolean.TRUE);
            if (MessageBoxResult.Yes == event.getResult()) {
                initMemberInfo();
                initOrgChangeInfo();
            } else {
                // On Cancel both adminorg and reforg go back to the stored old id, undoing the
                // change copied into adminorg.
                Long oldAdminOrgId = Long.valueOf(this.getPageCache().get(OLD_ADMIN_ORG));
                this.getModel().setValue("adminorg", oldAdminOrgId);
                this.getModel().setValue("reforg", oldAdminOrgId);
            }
            this.getView().getFormShowParameter().setCustomParam(IS_CONFIRM_OP, Boolean.FALSE);
            // Clears the flag left by initMemberInfo, because the leader write it guarded was
            // skipped by the early return.
            getPageCache().remove(IS_ADMIN_ORG_CHANGE);
        } else if (StringUtils.equals(callBackId, IS_TEAM_LEADER_CHANGE)) {
            if (MessageBoxResult.Yes == event.getResult()) {
                // The member entries are updated to the new leader before the save, and the save
                // then reruns the checks in beforeDoOperation.
                updateTeamLeader();
                this.getView().invokeOperation("save");
                getView().getPageCache().remove(ORIGIN_TEAM_LEADER_ID);
                getView().getPageCache().remove(IS_TEAM_LEADER_CHANGE);
                // After a confirmed save, the member tab the user asked for is opened.
                Tab tab = getView().getControl("tabap");
                if (!ObjectUtils.isEmpty(tab)){
                    tab.activeTab("tabpageap1");//活动页签
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Runs on every data bind, so the effect date range and the member page follow the loaded
        // reference org and leader.
        initOrgChangeInfo();
        //是否是根节点处理
        initRootNodeChange();
        // The label page is always opened, with adminOrgId 0 when no org is set.
        showLabelManageSubPage();
    }

    private void initOrgChangeInfo() {
        //设置参照行政组织的生效失效范围
        setEffectRange();
        //初始化成员表单
        showMemberSubPage();
    }

    private void showLabelManageSubPage() {
        // Any open label page is closed first, so repeated calls never leave two copies embedded.
        resetLabelInfo();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        Long adminOrgId = getAdminOrgId();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pbs_potlabelsubpage");//标签
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("potlabelap");
        showParameter.setCustomParam("potId", pkValue);
        showParameter.setCustomParam("adminOrgId", adminOrgId);
        // The sub page opens in the same status as this form, so it is read-only when this form is
        // viewed.
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(showParameter);
    }

    private void resetLabelInfo() {
        String labelSubPageId = getView().getPageCache().get("labelSubPageId");
        IFormView view = this.getView().getView(labelSubPageId);
        if (null != view) {
            view.invokeOperation("close");
        }
    }

    private void showMemberSubPage() {
        // Closed before the checks below, so clearing the org or leader removes the member page
        // instead of leaving it stale.
        resetMemberInfo();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        Long adminOrgId = getAdminOrgId();
        //如果参照组织或团队负责人没有选，不会出现成员列表
        if (adminOrgId == 0 || ObjectUtils.isEmpty(this.getModel().getValue("teamleader"))) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pbs_potmembersubpage");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);//界面打开最终格式：内嵌
        showParameter.getOpenStyle().setTargetKey("potmemberap");
        showParameter.setCustomParam("potId", pkValue);// 当前单据ID
        showParameter.setCustomParam("adminOrgId", adminOrgId);//组织id
        // The member page is sent to the client right away, unlike the label page.
        showParameter.setSendToClient(true);
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(showParameter);
    }

    private void resetMemberInfo() {
        String memberSubPageId = getView().getPageCache().get("memberSubPageId");
        IFormView view = this.getView().getView(memberSubPageId);
        if (null != view) {
            view.invokeOperation("close");
        }
    }

    private void setEffectRange() {
        DynamicObject refOrg = (DynamicObject) this.getModel().getValue("reforg");
        // The range is set only when a reference org with a start date exists; otherwise earlier
        // limits remain.
        if (refOrg != null && refOrg.getDate("bsed") != null) {
            DateEdit effectDate = this.getControl("effectdate");
            effectDate.setMinDate(refOrg.getDate("bsed"));
            // Stores the reference org's disable date without its time part, next to the lower
            // limit just set on effectdate.
            this.getModel().setValue("reforgdisabledate", HRDateTimeUtils.truncateDate(refOrg.getDate("disabledate")));
        }
    }

    /**
     * 控制父级，只能选择当前节点以外的其他节点；过滤团队负责人和团队管理者的可选人员
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Name = event.getProperty().getName();
        if (StringUtils.equals(f7Name, "parent")) {
            // A new team has no longnumber yet, so its parent list is not filtered.
            String longNumber = (String) this.getModel().getValue("longnumber");
            if (HRStringUtils.isNotEmpty(longNumber)) {
                ListShowParameter showParameter = event.getFormShowParameter();
                // Hides this team and every team under it, that is any row whose longnumber begins
                // with the current one, so a team cannot become its own ancestor.
                showParameter.getListFilterParameter().setFilter(new QFilter("longnumber", "not like", longNumber + "%"));
            }
        }
        if (StringUtils.equals(f7Name, "teammanager") || StringUtils.equals(f7Name, "teamleader")) {
            // Limits both person pickers to employees whose relation type and status match these
            // fixed ids.
            QFilter customQFilter = new QFilter("hrpi_empentrel.laborreltype.id", "in", 1010L);
            customQFilter.and(new QFilter("hrpi_empentrel.laborrelstatus.id", "in", new Long[]{1010L, 1020L}));
            event.getCustomQFilters().add(customQFilter);
        }
    }

    /**
     * 保存后，刷新页面并刷新子页面数据
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Failed, cancelled or empty results skip all sub page handling.
        if (args == null || args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        String formOp = args.getOperateKey();
        if (StringUtils.equals(formOp, "close")) {
            resetMemberInfo();
            String labelSubPageId = getView().getPageCache().get("labelSubPageId");
            IFormView view = this.getView().getView(labelSubPageId);
            if (null != view) {
                view.invokeOperation("close");
            }
        } else if (StringUtils.equals(formOp, "save")) {
            // Sub pages are saved only after the main save succeeded, so they refer to a team that
            // exists.
            String memberSubPageId = getView().getPageCache().get("memberSubPageId");
            IFormView memberSubView = this.getView().getView(memberSubPageId);
            if (null != memberSubView) {
                memberSubView.invokeOperation("save");
            }

            String labelSubpageId = getView().getPageCache().get("labelSubPageId");
            IFormView labelSubView = this.getView().getView(labelSubpageId);
            if (null != labelSubView) {
                labelSubView.invokeOperation("save");
            }

            // When opened as the team bill itself, the parent list is notified and refreshed and
            // this form closes; otherwise it reloads in place.
            if (HRStringUtils.equals(getView().getFormShowParameter().getFormId(), "pbs_projectorgteam")) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "ProjectOrgTeamEdit_3", "opmc-pbs-formplugin"));
                this.getView().sendFormAction(getView().getParentView()); //刷新父界面中ListView
                this.getView().close(); //关闭当前单据界面
            } else {
                reload();
            }
        } else if (StringUtils.equals(formOp, "modify")) {
            // Both sub pages are reopened so they take on the new edit status.
            showMemberSubPage();
            showLabelManageSubPage();
        }

    }

    /**
     * 保存前校验成员和标签子页面并处理团队负责人变更；修改前校验团队是否已封存
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals(formOp, "save")) {
            // Each validate may cancel the save; both sub pages are checked, so errors from both
            // can be shown.
            subPageValidate(args, "memberSubPageId", "membervalidate");
            subPageValidate(args, "labelSubPageId", "labelvalidate");
            OperationStatus status = getView().getFormShowParameter().getStatus();
            String isTeamLeaderChange = getView().getPageCache().get(IS_TEAM_LEADER_CHANGE);
            // Updates the member entries to the new leader before saving and clears the tracking
            // keys, so the tab prompt no longer appears.
            if (status.equals(OperationStatus.EDIT) && HRStringUtils.isNotEmpty(isTeamLeaderChange) && isTeamLeaderChange.equals(TRUE)){
                updateTeamLeader();
                getView().getPageCache().remove(ORIGIN_TEAM_LEADER_ID);
                getView().getPageCache().remove(IS_TEAM_LEADER_CHANGE);
            }
        } else if (StringUtils.equals(formOp, "modify") && !POT_SERVICE.canUpdate((Long) this.getModel().getDataEntity().getPkValue())) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("团队已封存。", "ProjectOrgTeamEdit_4", "opmc-pbs-formplugin");
            getView().showTipNotification(msg);
        }

    }

    private void subPageValidate(BeforeDoOperationEventArgs args, String subPageKey, String validateOp) {
        
        String subPageId = this.getView().getPageCache().get(subPageKey);
        IFormView subView = this.getView().getView(subPageId);
        // With no sub page open there is nothing to validate and the save goes on.
        if (subView == null) {
            return;
        }

        // Set to "true" before each validate run; it becomes "false" once an error from that run
        // is reported.
        getView().getPageCache().put("pot_member_validate", TRUE);
        OperationResult validateRes = subView.invokeOperation(validateOp);
        List<ValidateResult> memberValidateErrors = validateRes.getValidateResult().getValidateErrors();

        if (ObjectUtils.isEmpty(memberValidateErrors)) {
            return;
        }

        // Only the errors in the first validate result are shown.
        ValidateResult validateResult = memberValidateErrors.get(0);
        List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
            if (HRStringUtils.equals(validateOp, "membervalidate")) {
                int rowIndex = operateErrorInfo.getRowIndex();
                DynamicObjectCollection memberEntry = subView.getModel().getEntryEntity("entryentity");
                DynamicObject teamRole = memberEntry.get(rowIndex).getDynamicObject("teamrole");
                // Member errors on rows whose role is team leader are skipped, as that row follows
                // the leader chosen on this form.
                if (!ObjectUtils.isEmpty(teamRole) && teamRole.getLong("id") == TeamRoleEnum.TEAM_LEADER.getRoleId()) {
                    continue;
                }
            }
            String message = operateErrorInfo.getMessage();
            this.getView().showTipNotification(message);
            // Each error that is not skipped shows its own tip, and any one of them cancels the
            // save.
            args.setCancel(true);
            getView().getPageCache().put("pot_member_validate", "false");
        }
    }

    /**
     * reload bill data
     */
    private void reload() {
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // When the form was opened with the updatepot operation, its lock on this team is released
        // before the form returns to view.
        if (HRStringUtils.equals("updatepot", (String) parameter.getCustomParam("openOp"))) {
            // 释放锁定状态
            MutexHelper.release("pbs_projectorgteam", "updatepot", parameter.getPkId().toString());
        }
        IBillModel billModel = (IBillModel) this.getView().getModel();
        // Reloads the saved record by its key between beginInit and endInit, firing afterLoadData
        // so plugins see the fresh data.
        billModel.beginInit();
        billModel.setPKValue(this.getModel().getDataEntity().getPkValue());
        billModel.load(this.getModel().getDataEntity().getPkValue());
        ((BillViewPluginProxy) this.getView().getService(FormViewPluginProxy.class)).fireAfterLoadData(new EventObject(this.getView()));
        billModel.endInit();
        // After reload the form is read-only; the modify operation is needed to edit again.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().updateView();
    }

    /**
     * 页面释放时，释放锁定的数据状态
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The lock is released only in EDIT status opened with updatepot, the same case reload
        // handles after a save.
        if (OperationStatus.EDIT.equals(parameter.getStatus()) && HRStringUtils.equals("updatepot", (String) parameter.getCustomParam("openOp"))) {
            MutexHelper.release("pbs_projectorgteam", "updatepot", parameter.getPkId().toString());
        }
    }
}
