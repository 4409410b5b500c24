/*
 * Edit plugin for the member child form: it narrows the lookup lists of the parent, grouplabel and
 * teamrole fields to the current pot's members, its labels, or roles other than admin and leader.
 * Picking a parent recomputes longnumber from the parent's longnumber and this member's number.
 * When the chosen parent has the team member role, its record is serialised into the page cache
 * under groupLeader. After a save, afterDoOperation reads that record back and sets its teamrole
 * to the group leader role.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;

/**
 * @desc: 子表单插件，变更团队成员信息
 */
public class PotMemberPageEdit extends HRDataBaseEdit implements BasedataEditListener, BeforeF7SelectListener {
    // 成员服务
    private static final PotMemberApplicationService POT_MEMBER_SERVICE = PotMemberApplicationService.getInstance();
    /**
     * Lookup fields that initialize registers for beforeF7Select.
     */
    public static final String[] F7ARR = {"parent", "grouplabel", "teamrole"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter parameter = args.getFormShowParameter();
        // 获取当前界面的状态
        OperationStatus status = parameter.getStatus();
        // Only edit status changes the caption to the change-member title.
        if (HRStringUtils.equals(status.name(), "EDIT")) {
            String caption = ResManager.loadKDString("变更团队成员信息", "PotMemberPageEdit_0", "opmc-pbs-formplugin");
            parameter.setCaption(caption);
        }
    }

    // 页面绑定数据后事件
    @Override
    public void afterBindingData(AfterBindingDataEvent event) {
        DynamicObject bindObject = (DynamicObject) event.getDataEntity();
        String personName = bindObject.getString("person.name");
        // The parent field shows the person's name and searches by the person's number.
        event.setDisplayProp(personName);
        event.setEditSearchProp(bindObject.getString("person.number"));
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit parent = this.getControl("parent");
        if (!HRObjectUtils.isEmpty(parent)) {
            parent.addBasedataEditListener(this);
        }
        parent.addBeforeF7SelectListener(this);
        // 加载F7查询的条件(职能/项目角色、成员标签)
        for (String f7 : F7ARR) {
            BasedataEdit basedataEdit = this.getControl(f7);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The control key picks which filter is added to the lookup.
        String f7 = ((Control) beforeF7SelectEvent.getSource()).getKey();
        QFilter qFilter = null;
        // 上级人员|变更为
        if (StringUtils.equals("parentf7", f7) || StringUtils.equals("parent", f7)) {
            // 获取项目/团队ID
            long potId = this.getModel().getDataEntity().getLong("pot_id");
            // Parent choices are limited to the ids of members queried for this form's pot_id.
            DynamicObject[] memberDys = POT_MEMBER_SERVICE.queryMembers(potId);
            List<Long> currentMemberIds = Arrays.stream(memberDys)
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            qFilter = new QFilter("id", "in", currentMemberIds);
        } else if (StringUtils.equals("teamrole", f7)) {
            // 变更为 职能/项目角色
            // 项目/团队经理|项目/团队负责人 不在
            qFilter = new QFilter("id", "not in", new Long[]{TeamRoleEnum.TEAM_ADMIN.getRoleId(), TeamRoleEnum.TEAM_LEADER.getRoleId()});
        } else if (StringUtils.equals("grouplabel", f7)) {
            // 获取团队ID
            long potId = this.getModel().getDataEntity().getLong("pot_id");
            // Label choices are limited to the labels queried for this form's pot_id.
            DynamicObject[] labels = POT_MEMBER_SERVICE.queryLabelByPotId(potId);
            List<Long> labelIds = Arrays.stream(labels).map(label -> label.getLong("id")).collect(Collectors.toList());
            qFilter = new QFilter("id", "in", labelIds);
        }
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }


    // 值改变事件
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case "parent":
                ChangeData[] changeSet = args.getChangeSet();
                // Only the first change entry is read for the new parent.
                DynamicObject parent = (DynamicObject) changeSet[0].getNewValue();
                // A parent chosen earlier and replaced or cleared is not promoted.
                this.getView().getPageCache().remove("groupLeader");
                if (parent == null) {
                    break;
                }
                // 根据id、职能/项目角色查询成员
                DynamicObject pMember = POT_MEMBER_SERVICE.queryOne("parent,teamrole", parent.getLong("id"));
                // Only a parent with the team member role is queued for promotion, kept as Base64
                // in the page cache until save.
                if (pMember.getLong("teamrole_id") == TeamRoleEnum.TEAM_MEMBER.getRoleId()) {
                    this.getView().getPageCache().put("groupLeader", SerializationUtils.serializeToBase64(pMember));
                }
                // 调整变更人员所属团队
                BillList billList = this.getView().getParentView().getControl("billlistap");
                // The member being changed is the row currently selected in the parent view's
                // list.
                ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
                // 获取选中成员ID
                Long pkId = (Long) selectedRow.getPrimaryKeyValue();
                // 根据id查询成员
                DynamicObject member = POT_MEMBER_SERVICE.queryOne("parent,longnumber", pkId);

                member.set("parent", parent.getLong("id"));
                // longnumber = parent's longnumber + "." + member number; e.g. 001.002 and number
                // 005 give 001.002.005.
                this.getModel().setValue("longnumber", parent.getString("longnumber") + "." + member.getString("number"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a save, a queued parent is reloaded from the cache and its teamrole set to the
        // group leader role.
        if ("save".equals(args.getOperateKey())) {
            String groupLeader = this.getView().getPageCache().get("groupLeader");
            if (HRStringUtils.isNotEmpty(groupLeader)) {
                DynamicObject pMember = (DynamicObject) SerializationUtils.deSerializeFromBase64(groupLeader);
                pMember.set("teamrole", TeamRoleEnum.GROUP_LEADER.getRoleId());
                POT_MEMBER_SERVICE.updateOne(pMember);
            }
        }
    }
}
