/*
 * Form plugin for a page that adds members to several performance teams at once. The multi-select
 * field pot holds the chosen teams. Each team is shown as a card row and bound to one of five
 * tabs, whose panel hosts an embedded pbs_projectorgteam_mlist page. On a pot change,
 * propertyChanged validates the choice, frees and reassigns tabs, rebuilds the cards and opens
 * missing team pages, then caches the tab-to-PotSubView map as JSON under tapPagePotMap, which
 * every later handler reparses. Removals pass through a confirm whose callback rewrites pot, with
 * the isFirst and isFillBackOldVal custom params stopping the re-entered propertyChanged from
 * prompting again.
 */
package kd.opmc.pbs.formplugin.web.pot;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.pbs.business.domain.pot.entity.PotSubView;
import kd.opmc.pbs.business.domain.pot.enums.PotFlexPanelEnum;

/**
 * 功能页-批量添加团队成员
 */
public class MemberInfoBillEdit extends HRDynamicFormBasePlugin implements RowClickEventListener {

    /**
     * Registers this plugin on the card entry and on the delete vector so that entryRowClick and
     * click fire; click still checks the vector key before acting.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("cardentity");
        entryGrid.addRowClickListener(this);
        Vector delPotVector = this.getControl("deletepotvector");
        delPotVector.addClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The key comes from the var map under source.operateKey. Both save keys share one path,
        // and the key is passed along so showMemberSuccess knows whether to reopen the add-member
        // page.
        String operateKey = (String) args.getVarMap().get("source.operateKey");
        if (HRStringUtils.equals(operateKey, "savenew") || HRStringUtils.equals(operateKey, "saveandnew")) {
            saveOperation(operateKey);
        } else if (HRStringUtils.equals(operateKey, "exit")) {
            exitOperation();
        }
    }

    /**
     * An empty tapPagePotMap means no team was chosen, so the page closes without asking.
     * Otherwise the exit callback id sends a Yes answer to exitConfirm.
     */
    private void exitOperation() {
        String potMap = this.getPageCache().get("tapPagePotMap");
        if (HRStringUtils.isEmpty(potMap)) {
            getView().invokeOperation("close");
            return;
        }
        getView().showConfirm(ResManager.loadKDString("检测到您有更改内容未保存，确认直接退出？", "MemberInfoBillEdit_0", "opmc-pbs-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exit", this));
    }

    /**
     * Checks in order: a team must be chosen, some open team page must have a member row, and
     * teams with zero rows need a confirm before showMemberSuccess saves.
     */
    private void saveOperation(String operateKey) {
        String potMap = this.getPageCache().get("tapPagePotMap");
        if (HRStringUtils.isEmpty(potMap)) {
            getView().showTipNotification(ResManager.loadKDString("请选择绩效团队组织", "MemberInfoBillEdit_1",
                    "opmc-pbs-formplugin"));
            return;
        }
        // 获取所有标签的成员集合
        Map<Long, Integer> tabMemberSizeMap = getTabMemberSizeMap(potMap);
        // 判断是否都是空的
        boolean allEmpty = tabMemberSizeMap.entrySet().stream().allMatch(item -> item.getValue() == 0);
        // allMatch on an empty map is true, so when no tab has both a pot id and an open member
        // page the user also gets the no-member tip.
        if (allEmpty) {
            getView().showTipNotification(ResManager.loadKDString("还没有添加任何一名成员", "MemberInfoBillEdit_2", "opmc-pbs-formplugin"));
            return;
        }
        // 检测为空的岗位
        List<Long> potIds = tabMemberSizeMap.entrySet().stream().filter(item -> item.getValue() == 0).map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // Example: sizes {A=2, B=0} yield [B], so a confirm naming B appears; sizes {A=2, B=3}
        // yield an empty list and saving goes ahead without a prompt.
        if (CollectionUtils.isEmpty(potIds)) {
            showMemberSuccess(operateKey);
        } else {
            showMemberConfirm(potIds, operateKey);
        }
    }

    /**
     * 显示确认向导
     *
     * @param potIds
     */
    private void showMemberConfirm(List<Long> potIds, String operateKey) {
        // Each name is appended as [name]、, so the substring cuts at the last 、 to drop the
        // trailing separator: [A]、[B]、 becomes [A]、[B]. The callback id is the operate key, which
        // confirmCallBack matches to continue the save.
        StringBuffer nameBuffer = new StringBuffer();
        for (Long potId : potIds) {
            appendPotName(nameBuffer, potId);
        }
        String nameString = nameBuffer.toString().substring(0, nameBuffer.toString().lastIndexOf('、'));
        getView().showConfirm(ResManager.loadKDString("{0}下还没有添加成员，确定要保存吗？", "MemberInfoBillEdit_3",
                "opmc-pbs-formplugin", new Object[]{nameString}), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(operateKey, this));
    }

    /**
     * Finds the display name among the pot rows by fbasedataid_id using Object.equals, so the
     * stored id must be a Long to match. A miss appends [] instead. Shared by the empty-team
     * confirm and the validation-failure tip.
     */
    private void appendPotName(StringBuffer nameBuffer, Long potId) {
        DynamicObjectCollection potList = (DynamicObjectCollection) this.getModel()
                .getDataEntity().get("pot");
        String name = potList.stream().filter(item -> item.get("fbasedataid_id").equals(potId)).map(item -> {
            DynamicObject dy = (DynamicObject) item.get("fbasedataid");
            return dy.get("name").toString();
        }).findAny().orElse("");
        nameBuffer.append('[');
        nameBuffer.append(name);
        nameBuffer.append(']');
        nameBuffer.append('、');
    }

    /**
     * 显示添加成员成功提示
     */
    private void showMemberSuccess(String operateKey) {
        // Reparses the cache instead of taking the map as an argument because this is also reached
        // from confirmCallBack in a later request.
        String potMap = this.getPageCache().get("tapPagePotMap");
        if (HRStringUtils.isEmpty(potMap)) {
            return;
        }
        Map<String, PotSubView> tabPagePotMap = JSONObject.parseObject(potMap, new TypeReference<Map<String, PotSubView>>() {
        });
        StringBuffer message = new StringBuffer();
        for (Map.Entry<String, PotSubView> tabPotRef : tabPagePotMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            // 岗位ID
            if (HRStringUtils.isEmpty(potSubView.getPotId())) {
                continue;
            }
            IFormView orgTeamView = getView().getView(potSubView.getPageId());
            if (ObjectUtils.isEmpty(orgTeamView)) {
                continue;
            }
            // Each team page saves itself and records its validation result in its own page cache.
            // A value of false marks that team for the required-fields tip, while the loop still
            // goes on to save the remaining teams.
            orgTeamView.invokeOperation("save");
            String validateRes = orgTeamView.getPageCache().get("pot_member_validate");
            if (HRStringUtils.isNotEmpty(validateRes) && HRStringUtils.equals("false", validateRes)) {
                Long potId = Long.valueOf(potSubView.getPotId());
                appendPotName(message, potId);
            }
        }
        // Any failed team keeps this page open with a tip listing those teams, trimmed of the
        // trailing 、 as in showMemberConfirm.
        if (HRStringUtils.isNotEmpty(message.toString())) {
            String nameString = message.toString().substring(0, message.toString().lastIndexOf('、'));
            getView().showTipNotification(ResManager.loadKDString("请填写“{0}”下的必填项。", "MemberInfoBillEdit_4",
                    "opmc-pbs-formplugin", new Object[]{nameString}));
            return;
        }
        // The notice goes to the parent view because this page closes right after. sendFormAction
        // on the parent before close sends along the parent's notice and, for saveandnew, the
        // reopened add-member operation.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "MemberInfoBillEdit_5", "opmc-pbs-formplugin"));
        // 保存并新增时在父页面重新打开添加成员
        if (HRStringUtils.equals(operateKey, "saveandnew")) {
            getView().getParentView().invokeOperation("tbladdmember");
        }
        getView().sendFormAction(getView().getParentView());
        getView().close();
    }

    /**
     * 获取每个标签页对应岗位的添加成员数量
     *
     * @return Map key岗位ID，value岗位ID对应标签页的成员数量
     */
    private Map<Long, Integer> getTabMemberSizeMap(String potMap) {
        // Member rows sit two pages down: the team page caches the id of its nested member page
        // under memberSubPageId, and that page's entryentity row count is the member count. Tabs
        // lacking a pot id, team page or member page are left out, not counted as zero.
        Map<Long, Integer> potMemberSizeMap = new HashMap<>(16);
        Map<String, PotSubView> tabPagePotMap = JSONObject.parseObject(potMap, new TypeReference<Map<String, PotSubView>>() {
        });
        for (Map.Entry<String, PotSubView> tabPotRef : tabPagePotMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            // 岗位ID
            if (HRStringUtils.isEmpty(potSubView.getPotId())) {
                continue;
            }
            IFormView orgTeamView = getView().getView(potSubView.getPageId());
            if (ObjectUtils.isEmpty(orgTeamView)) {
                continue;
            }
            IFormView subPageView = orgTeamView.getView(orgTeamView.getPageCache().get("memberSubPageId"));
            if (ObjectUtils.isEmpty(subPageView)) {
                continue;
            }
            int size = subPageView.getModel().getEntryEntity("entryentity").size();
            // Keys are pot ids parsed to Long so saveOperation can hand them straight to
            // appendPotName.
            potMemberSizeMap.put(Long.parseLong(potSubView.getPotId()), size);
        }
        return potMemberSizeMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Vector vector = (Vector) evt.getSource();
        if (!vector.getKey().equals("deletepotvector")) {
            return;
        }
        CardEntry entry = this.getView().getControl("cardentity");
        // 使移除后能执行动态属性值变更方法
        DynamicObjectCollection oldValues = (DynamicObjectCollection) this.getModel().getValue("pot");
        // 拷贝旧值，创建新集合对象
        DynamicObjectCollection newValues = new DynamicObjectCollection(oldValues.getDynamicObjectType(),
                oldValues.getParent());
        newValues.addAll(oldValues);
        // createCardEntity builds card rows in pot order, so the selected card index also indexes
        // the matching pot row. Removing it from a fresh collection and setting pot sends the
        // removal through propertyChanged and its confirm.
        newValues.remove(newValues.get(entry.getSelectRows()[0]));
        this.getModel().setValue("pot", newValues);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 设置下划线标注的岗位值
        CardEntry entry = (CardEntry) evt.getSource();
        // Only card-entry clicks count; a card's tabname_id is the pot id written by
        // createCardEntity.
        if (!entry.getEntryKey().equals("cardentity")) {
            return;
        }
        DynamicObjectCollection cardEntityList = this.getModel().getEntryEntity("cardentity");
        String currentPotId = cardEntityList.get(evt.getRow()).getString("tabname_id");
        // 取出标签页
        String potMap = this.getPageCache().get("tapPagePotMap");
        Map<String, PotSubView> tabPagePotMap = JSONObject.parseObject(potMap, new TypeReference<Map<String, PotSubView>>() {
        });
        Tab tab = this.getControl("pot_tab");
        // Activates the tab bound to the clicked pot; at most one tab matches because
        // maintainRelationship places each pot id on a single tab.
        for (Map.Entry<String, PotSubView> tabPotRef : tabPagePotMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            if (HRStringUtils.equals(potSubView.getPotId(), currentPotId)) {
                tab.activeTab(tabPotRef.getKey());
                break;
            }
        }
        // Every row's underlineval is cleared first so the pot-id marker does not stay on a
        // previously clicked card.
        for (int i = 0; i < cardEntityList.size(); i++) {
            this.getModel().setValue("underlineval", "", i);
        }
        this.getModel().setValue("underlineval", currentPotId);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Only the pot field is handled, and only the first change entry is read.
        String fieldKey = changedArgs.getProperty().getName();
        if (!HRStringUtils.equals("pot", fieldKey)) {
            return;
        }
        ChangeData[] changeSet = changedArgs.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        DynamicObjectCollection oldValues = (DynamicObjectCollection) changeSet[0].getOldValue();
        DynamicObjectCollection newValues = (DynamicObjectCollection) changeSet[0].getNewValue();
        Map<String, PotSubView> tabPotMap = getTabPagePotMap();

        // 是否显示提示
        if (isShowTip(newValues, oldValues)) {
            // True means the change was either reverted for exceeding five teams or is waiting on
            // the removal confirm. Tabs and cards stay as they are until the nested setValue runs
            // this method again.
            return;
        }

        // 维护关系
        maintainRelationship(newValues, tabPotMap);
        // 生成卡片
        createCardEntity(newValues);
        // 默认设置 选择第一个 展示第一个
        defaultSetting(tabPotMap);

    }

    /**
     * 默认设置
     */
    private void defaultSetting(Map<String, PotSubView> tabPageMap) {
        // HashMap order is unspecified, so the tab chosen here is whichever assigned tab iterates
        // first, not necessarily pot_tab_one.
        Tab potTab = this.getControl("pot_tab");
        for (Map.Entry<String, PotSubView> tabPotRef : tabPageMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            // 岗位ID
            String potId = potSubView.getPotId();
            if (HRStringUtils.isNotEmpty(potId)) {
                // 设置卡片的下划线
                this.getView().getControl("cardentity").getModel().setValue("underlineval", potId);
                // 激活对应标签
                potTab.activeTab(tabPotRef.getKey());
                break;
            }
        }
        // 加载成员子页面
        showMemberSubPage(tabPageMap);
        // 缓存标签页关系的JSON序列化字符串
        this.getPageCache().put("tapPagePotMap", JSONObject.toJSONString(tabPageMap));
    }

    /**
     * 加载成员子页面
     */
    private void showMemberSubPage(Map<String, PotSubView> tabPageMap) {
        // 显示绩效团队组织内容面板
        for (Map.Entry<String, PotSubView> tabPotRef : tabPageMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            // 岗位ID
            String potId = potSubView.getPotId();
            // 子页面ID
            String pageId = potSubView.getPageId();
            // Tabs without a pot are skipped, and so are tabs already holding a page id, so an
            // unchanged team keeps its open page and entered members. A tab freed by
            // maintainRelationship has an empty page id and gets a fresh page.
            if (HRStringUtils.isEmpty(potId) || HRStringUtils.isNotEmpty(pageId)) {
                continue;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setPkId(Long.parseLong(potId));
            showParameter.setFormId("pbs_projectorgteam_mlist");
            // PotFlexPanelEnum maps the tab key to the panel that hosts the page in-container. The
            // pot id is the primary key, and isMemberBatchView tells the team page it runs inside
            // this batch form.
            showParameter.getOpenStyle().setTargetKey(PotFlexPanelEnum.getPanelByTabName(tabPotRef.getKey()));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 标识批量添加成员
            showParameter.setCustomParam("isMemberBatchView", Boolean.TRUE);
            // The page id is read from the parameter before showForm and kept in PotSubView so the
            // view can later be fetched with getView(pageId).
            String subPageId = showParameter.getPageId();
            potSubView.setPageId(subPageId);
            getView().showForm(showParameter);
        }
    }

    /**
     * 维护关系 (岗位和标签页的关系)
     *
     * @param newValues
     * @param tabPageMap
     */
    private void maintainRelationship(DynamicObjectCollection newValues, Map<String, PotSubView> tabPageMap) {
        // In the first pass, each tab whose pot is no longer selected is reset to an empty
        // PotSubView, which drops its page id too. In the second pass, each selected pot not yet
        // on a tab goes to an empty tab. Example: tabs {one=A, two=B} and selection [B, C]: tab
        // one is cleared, B is skipped, and C lands on the first empty tab in iteration order.
        // Replacing the value of an existing key is not a structural change, so put inside the
        // entry loops does not break HashMap iteration.
        List<String> newIds = newValues.stream()
                .map(newValue -> newValue.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        for (Map.Entry<String, PotSubView> tabPotRef : tabPageMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            if (ObjectUtils.isEmpty(potSubView)) {
                continue;
            }
            String potId = potSubView.getPotId();
            if (!HRStringUtils.isNotEmpty(potId) || newIds.contains(potId)) {
                continue;
            }
            tabPageMap.put(tabPotRef.getKey(), new PotSubView("", ""));
        }
        for (Map.Entry<String, PotSubView> tabPotRef : tabPageMap.entrySet()) {
            for (String newPotId : newIds) {
                PotSubView potSubView = tabPotRef.getValue();
                // Assigned ids are collected again for every candidate so that an id placed on an
                // earlier tab in this pass is not placed twice; break moves on to the next tab
                // after one assignment.
                List<String> potIds = tabPageMap.values().stream().map(PotSubView::getPotId).collect(Collectors.toList());
                if (potIds.contains(newPotId)) {
                    continue;
                }
                if (HRStringUtils.isEmpty(potSubView.getPotId())) {
                    potSubView.setPotId(newPotId);
                    tabPageMap.put(tabPotRef.getKey(), potSubView);
                    break;
                }
            }
        }

    }

    /**
     * 获取tab页签和岗位的关系容器
     *
     * @return tabPageMap Map key:标签页标识, value:岗位及子页面信息
     */
    private Map<String, PotSubView> getTabPagePotMap() {
        // With nothing cached, including after delPotConfirm blanks the cache, the five tab keys
        // start empty; they match the five-team limit in isShowTip.
        if (HRStringUtils.isEmpty(this.getPageCache().get("tapPagePotMap"))) {
            Map<String, PotSubView> tabPagePotMap = new HashMap<>(16);
            tabPagePotMap.put("pot_tab_one", new PotSubView("", ""));
            tabPagePotMap.put("pot_tab_two", new PotSubView("", ""));
            tabPagePotMap.put("pot_tab_three", new PotSubView("", ""));
            tabPagePotMap.put("pot_tab_four", new PotSubView("", ""));
            tabPagePotMap.put("pot_tab_five", new PotSubView("", ""));
            return tabPagePotMap;
        }
        return JSONObject.parseObject(this.getPageCache().get("tapPagePotMap"),
                new TypeReference<Map<String, PotSubView>>() {
                });
    }

    /**
     * 根据选择的岗位列表，生成卡片
     */
    private void createCardEntity(DynamicObjectCollection potCollection) {
        // Cards are always rebuilt from scratch, with one row per pot holding its id in tabname,
        // which keeps card order equal to pot order. The rebuild runs between beginInit and
        // endInit, and updateView then refreshes the card entry on the page.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("tabname");
        for (DynamicObject pot : potCollection) {
            Long fbasedataid = pot.getDynamicObject("fbasedataid").getLong("id");
            setter.addRow(fbasedataid);
        }
        model.deleteEntryData("cardentity");
        model.batchCreateNewEntryRow("cardentity", setter);
        model.endInit();
        this.getView().updateView("cardentity");
    }

    private boolean isShowTip(DynamicObjectCollection newValues, DynamicObjectCollection oldValues) {
        // 添加岗位大于五个时提示
        if (newValues.size() > 5) {
            getView().showTipNotification(ResManager.loadKDString("一次最多向5个团队中添加成员，请重新选择团队", "MemberInfoBillEdit_6",
                    "opmc-pbs-formplugin"));
            this.getView().getFormShowParameter().setCustomParam("isFillBackOldVal", Boolean.TRUE);
            // An empty old value is written back as null rather than as an empty collection.
            this.getModel().setValue("pot", oldValues.isEmpty() ? null : oldValues);
            this.getView().getFormShowParameter().setCustomParam("isFillBackOldVal", Boolean.FALSE);
            return true;
        }
        // 是否回填为老值
        Boolean isFillBackOldVal = (Boolean) this.getView().getFormShowParameter()
                .getCustomParam("isFillBackOldVal");
        if (!ObjectUtils.isEmpty(isFillBackOldVal) && isFillBackOldVal) {
            return false;
        }
        // 判断是否删除	
        List<String> oldIds = oldValues.stream()
                .map(oldValue -> oldValue.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        List<String> newIds = newValues.stream()
                .map(newValue -> newValue.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        // 判断是否第一次更新岗位
        Boolean isFirst = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFirst");
        // Prompts only when some old id is missing from the new ids and isFirst is not FALSE; an
        // unset isFirst counts as true. Example: old [A, B], new [A, C] is a removal and prompts;
        // old [A], new [A, C] is a pure addition and proceeds.
        if (!isDelOrUpdate(newIds.containsAll(oldIds), ObjectUtils.isEmpty(isFirst) ? true : isFirst)) {
            return false;
        }
        // 回调后的操作将新旧值暂存到缓存中
        getView().getPageCache().put("newValues", SerializationUtils.serializeToBase64(newValues));
        getView().getPageCache().put("oldValues", SerializationUtils.serializeToBase64(oldValues));
        getView().showConfirm(ResManager.loadKDString("已选的团队被清除后，本次新增团队的成员信息将不会被保存，确定要清除吗？",
                "MemberInfoBillEdit_7", "opmc-pbs-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("del_pot_call_back_id", this));
        return true;
    }

    private boolean isDelOrUpdate(boolean isContainsAll, boolean isFirst) {
        return !isContainsAll && isFirst;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // Removal prompts go to delPotConfirm for either answer. Save and exit act only on Yes,
        // and the save path also requires both new permissions before showMemberSuccess runs.
        super.confirmCallBack(closedEvent);
        String callBackId = closedEvent.getCallBackId();
        if (HRStringUtils.equals("del_pot_call_back_id", callBackId)) {
            delPotConfirm(closedEvent);
        } else if (HRStringUtils.equals("saveandnew", callBackId) || HRStringUtils.equals("savenew", callBackId)) {
            if ((closedEvent.getResult() == MessageBoxResult.Yes) && hasNewPermission()) {
                showMemberSuccess(callBackId);
            }
        } else if (HRStringUtils.equals("exit", callBackId)) {
            if (closedEvent.getResult() == MessageBoxResult.Yes) {
                exitConfirm();
            }
        }
    }

    private Boolean hasNewPermission() {
        // Requires the new permission on pbs_projectorgteam and then on pbs_addmembers for the
        // current user under this app id, reporting only the first one missing. Any exception
        // shows the save-failed error and counts as no permission.
        long userId = UserServiceHelper.getCurrentUserId();
        String appId = "24BC1SMQXGOE";
        try {
            if (!PermissionServiceHelper.hasNewPermission(userId, appId, "pbs_projectorgteam")) {
                getView().showErrorNotification(ResManager.loadKDString("您没有“绩效组织团队”的“新增”权限，请联系管理员。", "MemberInfoBillEdit_8",
                        "opmc-pbs-formplugin"));
                return Boolean.FALSE;
            }
            if (!PermissionServiceHelper.hasNewPermission(userId, appId, "pbs_addmembers")) {
                getView().showErrorNotification(ResManager.loadKDString("您没有“添加团队成员”的“新增”权限，请联系管理员。",
                        "MemberInfoBillEdit_9", "opmc-pbs-formplugin"));
                return Boolean.FALSE;
            }
        } catch (Exception exception) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败", "MemberInfoBillEdit_10",
                    "opmc-pbs-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void exitConfirm() {
        // Closes every embedded team page that still exists, then this form. Entries whose page id
        // resolves to no view are skipped.
        String potMap = this.getPageCache().get("tapPagePotMap");
        if (HRStringUtils.isEmpty(potMap)) {
            return;
        }
        Map<String, PotSubView> tabPagePotMap = JSONObject.parseObject(potMap, new TypeReference<Map<String, PotSubView>>() {
        });
        for (Map.Entry<String, PotSubView> tabPotRef : tabPagePotMap.entrySet()) {
            PotSubView potSubView = tabPotRef.getValue();
            IFormView orgTeamView = this.getView().getView(potSubView.getPageId());
            if (ObjectUtils.isEmpty(orgTeamView)) {
                continue;
            }
            orgTeamView.invokeOperation("close");
        }
        getView().invokeOperation("close");
    }

    private void delPotConfirm(MessageBoxClosedEvent closedEvent) {
        // While isFirst is FALSE, the setValue below passes isShowTip without another removal
        // prompt; it is set back afterwards, so the next removal asks again.
        this.getView().getFormShowParameter().setCustomParam("isFirst", Boolean.FALSE);
        DynamicObjectCollection oldValues = (DynamicObjectCollection) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("oldValues"));
        DynamicObjectCollection newValues = (DynamicObjectCollection) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("newValues"));
        // 新值的个数为0时, 且取消后不做任何操作
        if (newValues.size() <= 0 && (closedEvent.getResult() == MessageBoxResult.Yes)) {
            this.getPageCache().put("tapPagePotMap", "");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("cardentity");
            Tab tab = this.getControl("pot_tab");
            tab.activeTab("nodatatab");
        }
        // Yes applies the new selection and No restores the old one. In both cases propertyChanged
        // runs while isFirst is FALSE, so it rebuilds tabs and cards without prompting.
        this.getModel().setValue("pot", (closedEvent.getResult() == MessageBoxResult.Yes) ? newValues : oldValues);
        this.getView().getFormShowParameter().setCustomParam("isFirst", Boolean.TRUE);
    }

}
