package kd.opmc.pbs.formplugin.web.nordisrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.opplugin.util.OrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.enums.ConvertOperateEnum;
import kd.opmc.pbs.common.enums.DefaultLevelStyleEnum;
import kd.opmc.pbs.common.enums.ExpTypeEnum;
import kd.opmc.pbs.common.enums.OpeTypeEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 绩效转等级规则管理编辑插件
 */
public class NordisRuleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Operation keys that are checked in beforeDoOperation and followed up in afterDoOperation; a
     * key must match exactly, and any other operation passes through without these checks.
     */
    private static final Set<String> CHANGE_DATA_OPERATION;

    /**
     * Page-cache keys and confirm callback ids that tie the separate events together, plus the two
     * property paths whose ids are left out of the F7 lists.
     */
    private static final String PERF_LEVEL_CHANGE_CONFIRM = "perf_level_change_confirm",
            PERF_LEVEL_MAPPING_CHANGE = "perf_level_mapping_change",
            DEFAULTLEVELSTYLE_MAPPING_CHANGE = "defaultlevelstyle_mapping_change",
            SYS_SET_DEFAULTLEVELSTYLE = "sys_set_defaultlevelstyle",
            RATIO_RULE_ENTRY_CHECK = "ratio_rule_entry_check",
            LEVEL_NOT_CONTAIN_ALL = "level_not_contain_all",
            IS_STILL_SUBMIT = "is_still_submit",
            IND_PERF_LEVEL_ID = "indperflevel.id",
            SCORE_SYSTEM_ID = "scoresystem.id";

    static {
        // An anonymous HashSet subclass whose instance initializer adds the eight keys; it
        // declares its own serialVersionUID because HashSet is Serializable.
        CHANGE_DATA_OPERATION = new HashSet<String>(){
            private static final long serialVersionUID = -380547789045952065L;

            {
                add("save");
                add("changesave");
                add("confirmchange");
                add("auditconfirmchange");
                add("saveandnew");
                add("submit");
                add("unsubmit");
                add("audit");
            }
        };
    }


    @Override
    public void afterBindData(EventObject eventObject) {

        // The parent binds first; then the required flags, the tips and the ratio page are set up,
        // and only after that does the grid layout run, because it reads the bound entity.
        super.afterBindData(eventObject);
        //必录
        setMustInput();
        //　显示参数控制信息
        DynamicObject dy = getModel().getDataEntity();
        // Three calls show the configured tips, one for each of the two checkboxes and one for the
        // container tab that holds the ratio rule page.
        ShowConfigTipsUtils.showPanelOrControlTips(this.getView(), "isenorgrelindlevel", "pbs_nordisrule", dy);
        ShowConfigTipsUtils.showPanelOrControlTips(this.getView(), "isendeflevelrule", "pbs_nordisrule", dy);
        ShowConfigTipsUtils.showPanelOrControlTips(this.getView(), "nordisrulesetap", "pbs_nordisrule", dy);

        // Makes sure orgperfentry has a row and then loads the ratio rule page for row 0 into the
        // tab.
        prepareShowRatioRulePage();

        //个人绩效等级在选择时需排除"当前选中"
        DynamicObject dataEntity = this.getModel().getDataEntity();

        BasedataEdit indPerfLevel = this.getControl("indperflevel");
        // Leaves the currently selected level set out of the F7 list, so picking again can only
        // pick a different one; propertyChanged resets this filter after each change.
        indPerfLevel.setQFilter(new QFilter("id","!=",dataEntity.getLong(IND_PERF_LEVEL_ID)));

        if(dataEntity.getBoolean("isendeflevelrule")) {
            //初始化默认转等级方式
            initDefaultLevelStyle();
            //设置评分分制筛选
            BasedataEdit scoreSys = this.getControl("scoresystem");
            scoreSys.setQFilter(new QFilter("id","!=",dataEntity.getLong(SCORE_SYSTEM_ID)));
            // The layout writes cell values and text through setValue, which marks the model as
            // changed; clearing the flag here keeps a plain open of the form from showing an
            // unsaved-changes prompt.
            this.getModel().setDataChanged(false);
        }

        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String entityNum = dynamicObject.getDataEntityType().getName();
        String orgId = OrgUtil.getMainOrgId(dynamicObject);
        // Checks whether a code rule exists for this entity type and the record's main org; if one
        // does, the number field is disabled so that the rule can supply it.
        boolean exist = CodeRuleServiceHelper.isExist(entityNum, dynamicObject, orgId);
        //有启用编码规则时锁定编号
        this.getView().setEnable(!exist, "number");
    }

    /**
     * 必录
     */
    private void setMustInput(){
        // The checkbox for the default level rule is required only when a level set has been
        // chosen, and the conversion style is required only when that checkbox is ticked;
        // propertyChanged keeps both in step afterwards.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject indPerfLevel = dataEntity.getDynamicObject("indperflevel");

        FieldEdit isEnDefLevelRule = this.getView().getControl("isendeflevelrule");
        isEnDefLevelRule.setMustInput(!ObjectUtils.isEmpty(indPerfLevel));

        ComboEdit defaultLevelStyle = this.getView().getControl("defaultlevelstyle");
        defaultLevelStyle.setMustInput(dataEntity.getBoolean("isendeflevelrule"));
    }

    /**
     * 个人绩效等级映射规则再次确认
     * @param messageBoxClosedEvent 弹窗回调
     */
    private void perfLevelMappingChangeConfirm(MessageBoxClosedEvent messageBoxClosedEvent){

        // Runs after the prompt shown by beforeF7Select; on Yes it marks the switch as confirmed
        // and clicks the F7 again, and that second beforeF7Select sees the flag, removes it and
        // lets the list open. Any other answer leaves the old level set in place.
        IPageCache iPageCache = this.getPageCache();

        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {

            iPageCache.put(PERF_LEVEL_CHANGE_CONFIRM, Boolean.TRUE.toString());

            //确认后重新打开个人绩效等级选择
            BasedataEdit indPerfLevel = this.getControl("indperflevel");
            indPerfLevel.click();
        }
    }

    /**
     * 默认转等级方式规则再次确认
     * @param messageBoxClosedEvent 回调弹窗
     */
    private void defaultLevelStyleMappingChangeConfirm(MessageBoxClosedEvent messageBoxClosedEvent){

        // Runs after the prompt from defaultLevelStyleChange, when the new style is already in the
        // model. Yes rebuilds every grid row and lays it out for the new style; Cancel writes back
        // the cached old style.
        IPageCache iPageCache = this.getPageCache();

        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {

            // The rebuild has to come before the layout, because initDefaultLevelStyle and
            // initEntryText lock and fill cells in the rows that initLevelConvertEntry has just
            // created.
            this.initLevelConvertEntry();

            this.initDefaultLevelStyle();

        } else if(MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()){
            //否则重新赋值原来的值
            if(!HRObjectUtils.isEmpty(iPageCache.get("defaultlevelstyle"))){
                // The flag is set before setValue so that the propertyChanged this write causes
                // returns at once in defaultLevelStyleChange and does not open the prompt again.
                // If the cached old value was empty, nothing is restored and the new style stays.
                iPageCache.put(SYS_SET_DEFAULTLEVELSTYLE, Boolean.TRUE.toString());
                this.getModel().setValue("defaultlevelstyle",iPageCache.get("defaultlevelstyle"));
            }
        }
    }

    /**
     * 弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        // Each prompt in this form passes its own callback id, so one handler dispatches all of
        // them; any other id is passed to the parent and does nothing here.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //根据id获取相应弹窗的回调
        switch (callBackId) {
            //个人绩效等级映射规则更改确认回调弹窗
            case PERF_LEVEL_MAPPING_CHANGE:
                this.perfLevelMappingChangeConfirm(messageBoxClosedEvent);
                break;
            //默认转等级方式规则更改确认弹窗
            case DEFAULTLEVELSTYLE_MAPPING_CHANGE:
                this.defaultLevelStyleMappingChangeConfirm(messageBoxClosedEvent);
                break;
            case LEVEL_NOT_CONTAIN_ALL:
                // On Yes the user agreed to submit even though some levels have no ratio rule. The
                // flag makes checkRatioRuleEntry skip the coverage check on the repeated submit,
                // and afterDoOperation clears it once that submit has run.
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    this.getPageCache().put(IS_STILL_SUBMIT, "true");
                    this.getView().invokeOperation("submit");
                }
                break;
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {

        //属性变化名称
        String name = changedArgs.getProperty().getName();
        // Fetched once here; each branch reads it after the change has already been applied to the
        // model.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        switch (name) {
            // A new level set rebuilds the grid rows from its levels, lays them out and reopens
            // the ratio page with its rules cleared.
            case "indperflevel":
                //个人绩效等级规则变更
                this.indPerfLevelChange();
                //个人绩效等级在选择时需排除"当前选中"
                BasedataEdit indPerfLevel = this.getControl("indperflevel");
                indPerfLevel.setQFilter(new QFilter("id","!=",dataEntity.getLong(IND_PERF_LEVEL_ID)));
                // Only the first entry of the change set is read. Clearing the level set also
                // unticks the default level rule, and that write comes back through the
                // isendeflevelrule branch.
                ChangeData changeData = changedArgs.getChangeSet()[0];
                //个人绩效等级清空，则取消勾选启用默认等级规则
                if (HRObjectUtils.isEmpty(changeData.getNewValue())) {
                    this.getModel().setValue("isendeflevelrule",Boolean.FALSE);
                }
                break;
            case "isendeflevelrule":
                //启用默认等级规则变更，默认转等级方式必录
                ComboEdit defaultLevelStyle = this.getView().getControl("defaultlevelstyle");
                // Keeps the conversion style required exactly when the checkbox is ticked, the
                // same rule that setMustInput applies on bind.
                defaultLevelStyle.setMustInput(dataEntity.getBoolean("isendeflevelrule"));

                // On ticking the box, the rows are rebuilt only when some orgperfentry row's grid
                // row count no longer matches the number of levels in the set, so a grid that
                // still matches keeps what the user entered.
                if(dataEntity.getBoolean("isendeflevelrule") && this.isRuleLevelReOpen()){
                    //重新打开进来，个人绩效等级已存在且勾选启用默认等级规则，检测分录实体已配置数量和现有数量是否符合
                    this.initLevelConvertEntry();
                }

                //默认转等级方式规则变更
                this.initDefaultLevelStyle();
                break;
            case "defaultlevelstyle":
                //默认转等级方式规则变更
                this.defaultLevelStyleChange(changedArgs);
                break;
            // In score-segment mode the lower operator of row i is linked to the upper operator of
            // row i+1; in ranking mode it is the other way round, so each case acts only in its
            // own mode.
            case "scoreminoperation":
                if (HRStringUtils.equals(dataEntity.getString("defaultlevelstyle"),
                        DefaultLevelStyleEnum.SCORE_SEGMENT.getStyle())){

                    //默认转等级方式是根据分数端转等级设置，最低分运算符下联最高分运算符
                    this.updateMaxOperation(changedArgs);
                }
                break;
            case "scoremaxoperation":
                if (HRStringUtils.equals(dataEntity.getString("defaultlevelstyle"),
                        DefaultLevelStyleEnum.RANKING.getStyle())){
                    //默认转等级方式是根据排名转等级设置，最高排名运算符下联最低排名运算符
                    this.updateMinOperation(changedArgs);
                }
                break;
            case "minscore":
                this.minScoreChange(changedArgs);
                break;
            case "maxrank":
                this.maxRankChange(changedArgs);
                break;
            // After a scoring system is chosen, the F7 filter is set again so the list leaves out
            // the new choice.
            case "scoresystem":
                //评分分制切换时需排除当前选中值
                BasedataEdit scoreSys = this.getControl("scoresystem");
                scoreSys.setQFilter(new QFilter("id","!=",dataEntity.getLong(SCORE_SYSTEM_ID)));
                break;
            default:break;
        }
    }

    /**
     * 校验个人绩效等级是否和现有分录绩效相同
     * @return boolean
     */
    private boolean isRuleLevelReOpen(){

        // Returns true when any orgperfentry row holds a number of grid rows different from the
        // number of level entries in the chosen set; for example, with 5 levels and a row holding
        // 0 conversion rows it returns true. It returns false when no level set is chosen or
        // orgperfentry is empty.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dynamicObject = dataEntity.getDynamicObject("indperflevel");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");

        //没有个人绩效等级的情况不处理
        if(dynamicObject == null){
            return false;
        }

        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        for(DynamicObject object : dynamicObjectCollection){
            DynamicObjectCollection collection = object.getDynamicObjectCollection("levelconvertentry");
            if (collection.size() != entryEntity.size()){
                return true;
            }
        }

        return false;
    }

    /**
     * 显示最新的比例规则页面信息
     * @param index 绩效项分录的索引
     */
    private void showRatioRulePage(int index){

        // The child page is editable only when the record's status is "A" and the user holds the
        // add or modify right that matches this form's current status; otherwise it opens
        // read-only.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbs_ratiorule");

        String status = dataEntity.getString("status");
        //按页面状态校验权限
        boolean checkPermission = this.checkPermission(this.getView().getFormShowParameter().getStatus());
        boolean isEdit = HRStringUtils.equals("A", status) && checkPermission;

        if (!isEdit) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }

        //在容器中加载视图
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The page is loaded into the tab control "nordisrulesetap" on this form, not in a new
        // window.
        showParameter.getOpenStyle().setTargetKey("nordisrulesetap");

        //设置绩效属性的索引，供子页面加载数据
        showParameter.setCustomParam("parentId", getView().getPageId());
        // The child gets this page's id and the orgperfentry index, so it can locate the parent
        // view and the row whose ratio rules it edits.
        showParameter.setCustomParam("index", index);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    /**
     * 清空前次打开的比例设置数据，重新打开比例规则页面
     */
    private void clearAndShowRatioRulePage(){

        // The child page id is read from the page cache under "showPageId", and that view is
        // closed before a fresh one is opened.
        String showPageId = this.getPageCache().get("showPageId");

        this.getView().getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // Deletes the ratio rule rows held under orgperfentry, since a new level set makes the old
        // level names in them meaningless.
        model.deleteEntryData("ratioruleentry");

        IFormView childView = this.getView().getView(showPageId);

        //关闭前次打开的ratio页面
        childView.close();
        // Sends the closed child view's actions to the client, so the old page is gone before
        // prepareShowRatioRulePage loads the new one into the same tab.
        this.getView().sendFormAction(childView);

        //重新打开ratio页面
        this.prepareShowRatioRulePage();
    }


    /**
     * 更新自定义控件
     */
    private void refreshCustomControlAp(){

        //打开默认在第0行
        String showPageId = this.getPageCache().get("showPageId");
        // Pushes new data to the custom control inside the child page, always taken from
        // orgperfentry row 0.
        IFormView childView = this.getView().getView(showPageId);
        IFormView view = this.getView();

        CustomControl formulaeditor = (CustomControl)childView.getControl("customcontrolap");
        Map<String, Object> data = new HashMap(16);

        //判断页面状态
        boolean checkPermission = this.checkPermission(this.getView().getFormShowParameter().getStatus());
        String status = this.getModel().getDataEntity().getString("status");
        boolean isEdit = HRStringUtils.equals("A", status) && checkPermission;

        // The control is read-only under the same rule that sets the child page's own status:
        // status "A" plus a matching right.
        data.put("readOnly", !isEdit);
        List<Map<String, Object>> lineRatioRules = new ArrayList(10);
        data.put("lineRatioRules", lineRatioRules);
        // The current time in milliseconds is added, so the data map differs on every call.
        data.put("time", System.currentTimeMillis());
        // The list is placed in the map and only then filled by buildLineRatioRules, which adds
        // its rule maps to that same list object.
        formulaeditor.setData(data);

        //初始化比例规则
        this.buildLineRatioRules(lineRatioRules, 0, view);

        childView.updateView("customcontrolap");
        view.sendFormAction(childView);
    }

    /**
     * 校验当前用户在给定页面状态下是否有新增或修改权限
     * @param status 页面状态
     * @return 是否有权限
     */
    private boolean checkPermission(OperationStatus status){

        //判断新增的权限
        boolean permitemNew = OpmcPermissionUtils.checkPermission("24BC1SMQXGOE",
                "pbs_nordisrule", "47156aff000000ac");
        boolean permitemNew_EPA = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "pbs_nordisrule", "47156aff000000ac");

        if (OperationStatus.ADDNEW == status && (permitemNew || permitemNew_EPA)) {
            return true;
        }

        //判断修改的权限
        boolean permitemModify = OpmcPermissionUtils.checkPermission("24BC1SMQXGOE",
                "pbs_nordisrule", "4715a0df000000ac");
        boolean permitemModify_EPA = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "pbs_nordisrule", "4715a0df000000ac");
        if (OperationStatus.EDIT == status && (permitemModify || permitemModify_EPA)) {

            return true;
        }

        return false;
    }


    /**
     * 构建行比例规则
     * @param lineRatioRules 等级规则
     * @param index 索引
     * @param parentView 父view视图
     */
    private void buildLineRatioRules(List<Map<String, Object>> lineRatioRules,
                                    int index, IFormView parentView) {

        // Setting orgperfentry's current row to index makes getEntryEntity("ratioruleentry")
        // return the rules under that row.
        IEntryOperate entryOperate = parentView.getModel();
        entryOperate.setEntryCurrentRowIndex("orgperfentry", index);
        DynamicObjectCollection ratioRuleEntry = entryOperate.getEntryEntity("ratioruleentry");

        DynamicObject ratioRule = null;
        Map<String, Object> ratioRuleMap = null;
        String scoreLevels = null;

        for (int i = 0; i < ratioRuleEntry.size(); i++) {
            ratioRule = ratioRuleEntry.get(i);
            ratioRuleMap = new HashMap(16);
            ratioRuleMap.put("expType", ratioRule.getString("exptype"));
            // A zero number becomes an empty string, so a value of 0 and an empty value look the
            // same in the control; checkRatioRuleMustInput also treats 0 as not filled.
            ratioRuleMap.put("numOne", ratioRule.getInt("numone") == 0 ? "" : ratioRule.getInt("numone"));
            ratioRuleMap.put("opeOne", ratioRule.getString("opeone"));
            ratioRuleMap.put("opeTwo", ratioRule.getString("opetwo"));
            ratioRuleMap.put("numTwo", ratioRule.getInt("numtwo") == 0 ? "" : ratioRule.getInt("numtwo"));
            scoreLevels = ratioRule.getString("scorelevels");

            // scorelevels holds a JSON array of level names and is parsed into a list; when it is
            // empty, an empty array is sent so the control always gets an array.
            if (HRStringUtils.isNotEmpty(scoreLevels)){
                //获取接收到的绩效等级
                ratioRuleMap.put("scoreLevels", JSON.parseArray(scoreLevels));
            }else {
                ratioRuleMap.put("scoreLevels", new String[0]);
            }

            ratioRuleMap.put("unit", "%");
            lineRatioRules.add(ratioRuleMap);
        }
    }

    /**
     * 准备弹出比例规则设置页面
     */
    private void prepareShowRatioRulePage() {

        //比例规则设置
        IEntryOperate entryOperate = this.getView().getModel();
        // A new record has no orgperfentry row, so one is created; this gives showRatioRulePage(0)
        // a row to bind to.
        DynamicObjectCollection orgPerfEntry = entryOperate.getEntryEntity("orgperfentry");

        if(orgPerfEntry.size() == 0){
            entryOperate.createNewEntryRow("orgperfentry");
        }

        showRatioRulePage(0);
    }

    /**
     * 个人绩效等级规则变更
     */
    private void indPerfLevelChange(){

        // Makes the checkbox required at once. When the level set was cleared, propertyChanged
        // then unticks the box.
        FieldEdit isEnDefLevelRule = this.getView().getControl("isendeflevelrule");
        isEnDefLevelRule.setMustInput(true);

        //初始化默认转等级方式
        this.initLevelConvertEntry();
        // The order matters: rows are rebuilt for the new levels first, then laid out, then the
        // ratio rules that named the old levels are cleared.
        this.initDefaultLevelStyle();

        //清空分录比例规则设置
        this.clearAndShowRatioRulePage();
    }

    /**
     * 默认转等级方式规则变更
     * @param changedArgs 变成参数
     */
    private void defaultLevelStyleChange(PropertyChangedArgs changedArgs){

        // A value written by code (the Cancel restore) sets the flag; it is removed after being
        // read, so it skips the prompt only once.
        IPageCache iPageCache = this.getPageCache();
        //如果从后台进行的setvlue，那么不进入弹窗
        if(HRStringUtils.isNotEmpty(iPageCache.get(SYS_SET_DEFAULTLEVELSTYLE))){
            iPageCache.remove(SYS_SET_DEFAULTLEVELSTYLE);
            return;
        }

        //切换默认转等级方式，已配置内容将被清空，确认切换？
        ChangeData changeData = changedArgs.getChangeSet()[0];
        String oldValue = (String)changeData.getOldValue();
        // The old style is cached so that the Cancel branch of
        // defaultLevelStyleMappingChangeConfirm can put it back; the new value stays in the model
        // while the prompt is open.
        iPageCache.put("defaultlevelstyle", oldValue);

        this.getView().showConfirm(ResManager.loadKDString("切换默认转等级方式，已配置内容将被清空，确认切换？",
                 "NordisRuleEdit_0", "opmc-pbs-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DEFAULTLEVELSTYLE_MAPPING_CHANGE, this));
    }

    /**
     * 排名占比变动时
     * @param args 变参
     */
    private void maxRankChange(PropertyChangedArgs args) {

        // getParentRowIndex picks the orgperfentry row, and size is the number of grid rows under
        // it; row i's maxrank is copied to row i+1's minrank, so the last row has no next row to
        // write.
        IDataModel model = this.getModel();
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObject object = dynamicObjectCollection.get(changeData.getParentRowIndex());
        DynamicObjectCollection entryEntities = object.getDynamicObjectCollection("levelconvertentry");
        int size = entryEntities.size();

        Integer inputRank = (Integer)changeData.getNewValue();

        //排名占比为空时不处理
        if (HRObjectUtils.isEmpty(inputRank)) {
            return;
        }

        // Values below 0 or above 100 are rejected in any row; the value is cleared, and so is the
        // copy in the next row's minrank when there is one.
        if (inputRank.compareTo(0) < 0 || inputRank.compareTo(100) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("“排名占比”值应大于0小于100，且为整数。",
                    "NordisRuleEdit_1", "opmc-pbs-formplugin"));
            model.setValue("maxrank", null, changeData.getRowIndex());

            if (size != changeData.getRowIndex() + 1) {
                this.getModel().setValue("minrank", null, changeData.getRowIndex() + 1);
            }
            return;
        }

        if (size != changeData.getRowIndex() + 1) {

            // In rows other than the last, 0 and 100 are also rejected, because they would leave
            // the next band empty; the last row is the one that ends at 100.
            if (inputRank.compareTo(0) == 0 || inputRank.compareTo(100) == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“排名占比”值应大于0小于100，且为整数。",
                        "NordisRuleEdit_1", "opmc-pbs-formplugin"));
                model.setValue("maxrank", null, changeData.getRowIndex());
                this.getModel().setValue("minrank", null, changeData.getRowIndex() + 1);
                return;
            }

            // A valid value becomes the next row's minrank, so the rank bands join up.
            model.setValue("minrank", changeData.getNewValue(), changeData.getRowIndex() + 1);
        }

        //校验上方已设置的排名占比为升序
        if (changeData.getRowIndex() > 0) {

            // Each earlier row's maxrank must be strictly smaller. Example: the rows above hold 20
            // and 50 and 40 is typed in row 2; 40 <= 50 fails, so row 2's maxrank is cleared, and
            // so is the 40 just copied into row 3's minrank.
            for (int index = changeData.getRowIndex() - 1; index >= 0; index--) {

                Integer maxRank = (Integer)this.getModel().getValue("maxrank", index);

                if (!HRObjectUtils.isEmpty(inputRank) && !HRObjectUtils.isEmpty(maxRank)){

                    if (inputRank.compareTo(maxRank) <= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("排名占比从上往下升序，且为正整数。",
                                "NordisRuleEdit_2", "opmc-pbs-formplugin"));
                        model.setValue("maxrank", null, changeData.getRowIndex());

                        if (size != changeData.getRowIndex() + 1) {
                            this.getModel().setValue("minrank", null, changeData.getRowIndex() + 1);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     *最低分变动时
     * @param args 变参
     */
    private void minScoreChange(PropertyChangedArgs args) {

        // Works like maxRankChange for score segments: row i's minscore is copied to row i+1's
        // maxscore, and minscores must fall from top to bottom.
        IDataModel model = this.getModel();
        ChangeData changeData = args.getChangeSet()[0];
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObject object = dynamicObjectCollection.get(changeData.getParentRowIndex());
        DynamicObjectCollection entryEntities = object.getDynamicObjectCollection("levelconvertentry");
        int size = entryEntities.size();

        BigDecimal inputScore = (BigDecimal)changeData.getNewValue();

        if (HRObjectUtils.isEmpty(inputScore)){
            return;
        }

        //控制不能大于评分分制
        DynamicObject dynamicObject = dataEntity.getDynamicObject("scoresystem");

        //　过滤评分分制为空值的情况
        if (!HRObjectUtils.isEmpty(dynamicObject)) {

            // With a scoring system chosen, the value must lie within its minscore..maxscore
            // range; for a 0–100 system, 120 or -5 is cleared. With no system, the bounds are not
            // checked.
            if (inputScore.compareTo(dynamicObject.getBigDecimal("maxscore")) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“最低分值范围”应小于等于“分制基准最高分”。",
                        "NordisRuleEdit_3", "opmc-pbs-formplugin"));
                this.getModel().setValue("minscore",null,changeData.getRowIndex() );

                if (size != changeData.getRowIndex() + 1) {
                    model.setValue("maxscore",null,changeData.getRowIndex() + 1);
                }
                return;
            }

            if (inputScore.compareTo(dynamicObject.getBigDecimal("minscore")) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“最低分值范围”需大于等于“分制基准最低分”。",
                        "NordisRuleEdit_4", "opmc-pbs-formplugin"));
                this.getModel().setValue("minscore",null,changeData.getRowIndex() );

                if (size != changeData.getRowIndex() + 1) {
                    model.setValue("maxscore",null,changeData.getRowIndex() + 1);
                }
                return;
            }
        }



        //相邻的最高分联动
        if (size != changeData.getRowIndex() + 1) {
            // The copy is written before the descending check runs; if that check then fails, it
            // clears the copy again.
            model.setValue("maxscore",changeData.getNewValue(),changeData.getRowIndex() + 1);
        }

        //　校验上方已设置的最低分为降序
        if (changeData.getRowIndex() > 0) {

            // Every earlier row's minscore must be strictly greater. Example: earlier rows hold 90
            // and 80 and 85 is typed in row 2; 85 >= 80 fails and row 2 is cleared.
            for (int index = changeData.getRowIndex() - 1; index >= 0; index--) {

                BigDecimal minScore = (BigDecimal)this.getModel().getValue("minscore", index);

                if (!HRObjectUtils.isEmpty(inputScore) && !HRObjectUtils.isEmpty(minScore)){

                    if (inputScore.compareTo(minScore) >= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("最低分从上往下降序。",
                                "NordisRuleEdit_5", "opmc-pbs-formplugin"));
                        model.setValue("minscore", null, changeData.getRowIndex());

                        if (size != changeData.getRowIndex() + 1) {
                            model.setValue("maxscore", null, changeData.getRowIndex() + 1);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * 校验等级转换分录
     * @return 布尔值
     */
    private boolean checkLevelConvertEntry(){

        // Goes through each orgperfentry row and checks its grid by the current style; the first
        // failure shows a message and returns true. It returns false when the checkbox is off or
        // the style matches neither case.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");

        if(dataEntity.getBoolean("isendeflevelrule")) {

            for (int i = 0; i < dynamicObjectCollection.size(); i++) {

                IEntryOperate entryOperate = this.getModel();
                // Making row i current means the row-indexed setValue calls in the check methods
                // clear cells of this row's grid.
                entryOperate.setEntryCurrentRowIndex("orgperfentry", i);
                DynamicObjectCollection entryEntities =
                        dynamicObjectCollection.get(i).getDynamicObjectCollection("levelconvertentry");

                //按默认转等级方式分别校验
                if (HRStringUtils.equals(dataEntity.getString("defaultlevelstyle"),
                        DefaultLevelStyleEnum.SCORE_SEGMENT.getStyle()) && this.checkLevelScoreMap(entryEntities)){
                    return true;
                }

                if (HRStringUtils.equals(dataEntity.getString("defaultlevelstyle"),
                        DefaultLevelStyleEnum.RANKING.getStyle()) && this.checkRankingMap(entryEntities)){
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * 默认排名分析时，各绩效等级的排名占比是否符合要求
     * @param entryEntities 等级分录
     * @return 是否校验不通过
     */
    private boolean checkRankingMap(DynamicObjectCollection entryEntities){

        // Every row needs maxrank, the last one too, where reSetLevelConvertEntry sets 100. Rows
        // other than the last also need an operator and a value from 1 to 99.
        for (int j = 0; j < entryEntities.size(); j++){

            if (ObjectUtils.isEmpty(entryEntities.get(j).get("maxrank"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写最高排名。",
                        "NordisRuleEdit_6", "opmc-pbs-formplugin"));
                return true;
            }

            int maxRank = entryEntities.get(j).getInt("maxrank");

            if (j != entryEntities.size() - 1 && HRObjectUtils.isEmpty(entryEntities.get(j).get("scoremaxoperation"))){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“运算符”。",
                        "NordisRuleEdit_7", "opmc-pbs-formplugin"));
                return true;
            }


            if (j != entryEntities.size() - 1 && (maxRank >= 100 || maxRank <= 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“排名占比”值应大于0小于100，且为整数。",
                        "NordisRuleEdit_1", "opmc-pbs-formplugin"));
                this.getModel().setValue("maxrank", null, j);
                this.getModel().setValue("minrank", null, j + 1);
                return true;
            }


            // Ascending order is checked only against the row directly above and only for middle
            // rows. Example: ranks 30, 30, 100 fail at row 1 because 30 <= 30, and that row's
            // maxrank and the next row's minrank are cleared.
            if (j > 0 && j != entryEntities.size() - 1) {

                int firstMaxRank = entryEntities.get(j-1).getInt("maxrank");
                //升序
                if(maxRank <= firstMaxRank){
                    this.getView().showErrorNotification(ResManager.loadKDString("排名占比从上往下升序，且为正整数。",
                            "NordisRuleEdit_2", "opmc-pbs-formplugin"));
                    this.getModel().setValue("maxrank", null, j);
                    this.getModel().setValue("minrank", null, j + 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建分段等级时，各级绩效是否符合要求
     * @param entryEntities 等级分录
     * @return 布尔值
     */
    private boolean checkLevelScoreMap(DynamicObjectCollection entryEntities){

        // A scoring system is required, because the bounds below are read from it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dynamicObject = dataEntity.getDynamicObject("scoresystem");

        if (HRObjectUtils.isEmpty(dynamicObject)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“评分分制”。",
                    "NordisRuleEdit_8", "opmc-pbs-formplugin"));
            return true;
        }

        for (int i = 0; i < entryEntities.size(); i++){

            // The last row is the lowest level: it has no lower bound, and its minscore and
            // operator were cleared and locked. So only the rows above it must have an operator
            // and a minscore.
            if (i != entryEntities.size() - 1 && HRObjectUtils.isEmpty(entryEntities.get(i).get("scoreminoperation"))){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“运算符”。",
                        "NordisRuleEdit_7", "opmc-pbs-formplugin"));
                return true;
            }

            BigDecimal lastMinScore = entryEntities.get(i).getBigDecimal("minscore");

            //控制不能大于评分分制
            if(i != entryEntities.size() - 1){

                if (HRObjectUtils.isEmpty(lastMinScore)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“最低分”。",
                            "NordisRuleEdit_9", "opmc-pbs-formplugin"));
                    return true;
                }

                if (!HRObjectUtils.isEmpty(dynamicObject)) {

                    if (lastMinScore.compareTo(dynamicObject.getBigDecimal("maxscore")) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“最低分值范围”应小于等于“分制基准最高分”。",
                                "NordisRuleEdit_3", "opmc-pbs-formplugin"));
                        this.getModel().setValue("minscore", null, i);
                        this.getModel().setValue("maxscore", null, i + 1);
                        return true;
                    }

                    if (lastMinScore.compareTo(dynamicObject.getBigDecimal("minscore")) < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“最低分值范围”需大于等于“分制基准最低分”。",
                                "NordisRuleEdit_4", "opmc-pbs-formplugin"));
                        this.getModel().setValue("minscore", null, i);
                        this.getModel().setValue("maxscore", null, i + 1);
                        return true;
                    }
                }
            }

            //　最低分从上往下降序
            if(i > 0 && i != entryEntities.size() - 1) {

                BigDecimal firstMinScore = entryEntities.get(i-1).getBigDecimal("minscore");

                //　个人绩效等级分段范围不允许为空
                if (HRObjectUtils.isEmpty(firstMinScore)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“最低分”。",
                            "NordisRuleEdit_9", "opmc-pbs-formplugin"));
                    return true;
                }

                if(lastMinScore.compareTo(firstMinScore) >= 0){
                    this.getView().showErrorNotification(ResManager.loadKDString("最低分从上往下降序。",
                            "NordisRuleEdit_5", "opmc-pbs-formplugin"));
                    this.getModel().setValue("minscore", null, i);
                    this.getModel().setValue("maxscore", null, i + 1);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 操作之前
     * @param args 变参
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Only the operation keys in CHANGE_DATA_OPERATION are checked; all other operations go
        // through unchanged.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();

        //　保存、提交等操作时校验明细设置是否符合规则
        if (CHANGE_DATA_OPERATION.contains(operate.getOperateKey())) {

            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            //是否需要进行拦截判断
            if (dataEntity.getBoolean("isendeflevelrule") && this.checkLevelConvertEntry()) {
                args.setCancel(true);
                return;
            }

            //未勾选启用默认等级规则,将等级规则的数据全部清空
            if(!dataEntity.getBoolean("isendeflevelrule")) {
                this.deleteCloseLevelRule();
            }
            //检查比例规则明细是否符合规则
            if (this.checkRatioRuleEntry(args, dataEntity, operate.getOperateKey())) {
                return;
            }
        }
    }

    /**
     * 校验比例规则分录
     * @param args 变参
     * @param dataEntity 实体
     * @param operateKey: 操作
     * @return 布尔值
     */
    private boolean checkRatioRuleEntry(BeforeDoOperationEventArgs args, DynamicObject dataEntity, String operateKey) {

        // Each orgperfentry row is checked by itself, and the first row that fails stops the whole
        // check.
        DynamicObjectCollection orgPerfEntry = dataEntity.getDynamicObjectCollection("orgperfentry");

        for (DynamicObject orgPerf : orgPerfEntry) {

            DynamicObjectCollection ratioRuleEntry = orgPerf.getDynamicObjectCollection("ratioruleentry");
            if (this.simpleCheck(args, ratioRuleEntry)) {
                return true;
            }

            List<Pair<Integer, Integer>> pairNums = new ArrayList(10);

            Set<Object> comLevelSet = new HashSet<Object>(16);

            //收集组合等级中包含的等级
            for (DynamicObject ratioRule : ratioRuleEntry) {
                // A scorelevels text that splits into more than one part on commas names a
                // combined rule, and every level in it is added to comLevelSet.
                if (ratioRule.getString("scorelevels").split("\\,").length > 1) {
                    JSONArray jsonArray = JSON.parseArray(ratioRule.getString("scorelevels"));
                    comLevelSet.addAll(jsonArray);
                }
            }

            //分段等级运算符不为等于时，校验大于等于0的区间和或小于等于100的区间和是否存在100
            boolean flag = false;
            // A bound that the operator leaves out ("<", ">") cannot make the sum reach exactly 100.
            boolean openMin = false;
            boolean openMax = false;

            for (int k = 0; k < ratioRuleEntry.size(); k++) {
                DynamicObject ratioRule = ratioRuleEntry.get(k);

                //跳过已包含在组合等级中的单个等级
                if (ratioRule.getString("scorelevels").split("\\,").length == 1
                        && comLevelSet.contains(JSON.parseArray(ratioRule.getString("scorelevels")).get(0))){
                    continue;
                }

                String opeTwo = ratioRule.getString("opetwo");
                pairNums.add(this.buildPairNum(ratioRule));

                // flag becomes true when any counted rule uses an operator other than "=", and
                // then the range test below is used instead of the exact sum.
                if (!OpeTypeEnum.EQUAL.getValue().equals(opeTwo)) {
                    flag = true;
                }
                // An exclusive upper bound "<" means that a sumMax of exactly 100 can never be
                // reached.
                if (OpeTypeEnum.LESSTHAN.getValue().equals(opeTwo)) {
                    openMax = true;
                }
                // An exclusive lower bound, either ">" or a between rule whose lower operator is
                // "<", means that a sumMin of exactly 100 can never be reached.
                if (OpeTypeEnum.GREATERTHAN.getValue().equals(opeTwo) || (ExpTypeEnum.BETWEEN.getValue().equals(ratioRule.getString("exptype"))
                        && OpeTypeEnum.LESSTHAN.getValue().equals(ratioRule.getString("opeone")))) {
                    openMin = true;
                }
            }

            // With any non-"=" rule, each counted rule gives a range, and the rules pass only when
            // sumMin <= 100 <= sumMax. Example: "<=30" gives (0,30), ">=20" gives (20,100) and
            // between 10 and 40 gives (10,40). That makes sumMin 30 and sumMax 170, which passes.
            // A sumMin over 100, a sumMax under 100, or a sum of exactly 100 on a side with an open
            // bound, cancels the operation and opens the modal tip.
            if (flag) {
                int sumMin = pairNums.stream().mapToInt(pairNum -> pairNum.getKey()).sum();
                int sumMax = pairNums.stream().mapToInt(pairNum -> pairNum.getValue()).sum();

                if (sumMin > 100 || sumMax < 100 || (sumMin == 100 && openMin) || (sumMax == 100 && openMax)){

                    args.setCancel(true);
                    //弹出比例规则校验提示
                    this.showNordisRuleTip();
                    return true;
                }
            } else {
                // With only "=" rules, each pair holds (n, n), so this adds up the fixed
                // percentages, which must equal 100; for example 20 + 30 + 50 passes and 20 + 30 +
                // 40 fails.
                int sumNum = pairNums.stream().mapToInt(pairNum -> pairNum.getValue()).sum();
                if (sumNum != 100) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("当比例公式设置为“默认”且值为“=”时，比例之和需等于100%。",
                            "NordisRuleEdit_10", "opmc-pbs-formplugin"));
                    return true;
                }
            }

            // The coverage check runs only on submit, and only when the user has not already
            // chosen to submit anyway.
            String stillSubmit = this.getPageCache().get(IS_STILL_SUBMIT);

            if (HRStringUtils.isEmpty(stillSubmit) && HRStringUtils.equals(operateKey, "submit")) {

                Set<Object> levelNameSet = new HashSet<Object>(16);

                for (DynamicObject ratioRule : ratioRuleEntry) {
                    //字符串转List
                    JSONArray jsonArray = JSON.parseArray(ratioRule.getString("scorelevels"));
                    levelNameSet.addAll(jsonArray);
                }

                //获取个人绩效等级
                DynamicObject indPerfLevel = dataEntity.getDynamicObject("indperflevel");
                //获取个人绩效等级分录
                DynamicObjectCollection entryEntity = indPerfLevel.getDynamicObjectCollection("entryentity");
                //判断levelNameSet是否包含个人绩效等级分录的所有等级
                Set<Object> allLevelSet = (Set)entryEntity.stream()
                        .map(perfLevel -> perfLevel.getString("levelname")).collect(Collectors.toSet());
                List<Object> notSetList = allLevelSet.stream().filter(levelName -> !levelNameSet.contains(levelName))
                        .collect(Collectors.toList());
                String notSetStr = notSetList.toString().replaceAll("\\[", "\\\u3010")
                            .replaceAll("\\]", "\\\u3011");

                if (!levelNameSet.containsAll(allLevelSet)) {

                    args.setCancel(true);
                    // The submit is cancelled and a prompt is shown; a Yes answer comes back
                    // through confirmCallBack and starts the submit again.
                    this.getView().showConfirm(ResManager.loadKDString("个人绩效等级中的等级中{0}还未完全设置完毕，仍然要提交吗？",
                            "NordisRuleEdit_23", "opmc-pbs-formplugin", notSetStr),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(LEVEL_NOT_CONTAIN_ALL, this));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 首先对规则的简单判断
     * @param args 变参
     * @param ratioRuleEntry 比例规则分录
     * @return 是否校验不通过
     */
    private boolean simpleCheck(BeforeDoOperationEventArgs args, DynamicObjectCollection ratioRuleEntry){

        // An empty rule list cancels the operation at once.
        if (ObjectUtils.isEmpty(ratioRuleEntry)) {

            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“比例规则设置”。",
                    "NordisRuleEdit_12", "opmc-pbs-formplugin"));
            return true;
        }

        //过滤公式类型是区间的比例规则
        long count = ratioRuleEntry.stream().filter(ratioRule -> ratioRule.getString("exptype")
                .equals(ExpTypeEnum.BETWEEN.getValue())).count();

        if (count == ratioRuleEntry.size()){

            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("各等级比例规则不支持全部设置为“区间”。",
                    "NordisRuleEdit_13", "opmc-pbs-formplugin"));
            return true;
        }

        //过滤公式类型是不限制的比例规则
        long notLimitCount = ratioRuleEntry.stream().filter(ratioRule -> ratioRule
                .getString("exptype").equals(ExpTypeEnum.NOT_LIMIT.getValue())).count();

        if (notLimitCount == ratioRuleEntry.size()){

            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("各等级比例规则不支持全部设置为“不限制”。",
                    "NordisRuleEdit_14", "opmc-pbs-formplugin"));
            return true;
        }

        //必填项的校验
        for(int i = 0; i < ratioRuleEntry.size(); i ++)
        {
            // Row numbers in the message start at 1, so the first rule is reported as row 1.
            int row = i + 1;
            if(this.checkRatioRuleMustInput(ratioRuleEntry.get(i)))
            {
                args.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "请填写“比例规则设置”第{0}行必填项。",
                                "NordisRuleEdit_24", "opmc-pbs-formplugin",row));
                return true;
            }
        }
        return false;
    }

    /**
     * 构建比例运算范围
     * @param ratioRule 比例规则
     * @return 比例取值范围
     */
    private Pair<Integer, Integer> buildPairNum(DynamicObject ratioRule) {

        // Turns a rule into the lowest and highest percent it can take. Example: a default rule
        // "<=" 30 gives (0,30), "=" 20 gives (20,20) and ">=" 20 gives (20,100); a default rule
        // with any other operator keeps (0,0).
        Pair<Integer, Integer> result = new Pair(0, 0);
        String opeTwo = ratioRule.getString("opetwo");
        int numOne = ratioRule.getInt("numone");
        int numTwo = ratioRule.getInt("numtwo");
        ExpTypeEnum expType = ExpTypeEnum.valueToEnum(ratioRule.getString("exptype"));

        switch (expType){
            //默认是单边取值区间
            case DEFAULT:

                if (OpeTypeEnum.LESSTHAN.getValue().equals(opeTwo) || OpeTypeEnum.LESSTHANOREQUAL.getValue()
                        .equals(opeTwo)) {
                    result = new Pair(0, numTwo);

                } else if (OpeTypeEnum.EQUAL.getValue().equals(opeTwo)) {
                    result = new Pair(numTwo, numTwo);

                } else if (OpeTypeEnum.GREATERTHAN.getValue().equals(opeTwo) || OpeTypeEnum.GREATERTHANOREQUAL.getValue()
                        .equals(opeTwo)) {
                    result = new Pair(numTwo, 100);

                }
                break;
            //　默认是0到100取值区间
            case NOT_LIMIT:
                // A rule with no limit can take any share, so it counts as the full range 0 to
                // 100.
                result = new Pair(0, 100);

                break;
            //　双边取值区间
            case BETWEEN:
                // A between rule uses its two numbers as they are, lower bound first.
                result = new Pair(numOne, numTwo);

                break;
            default:break;
        }
        return result;
    }

    /**
     * 必填项的校验
     * @param row 行信息
     * @return 是否存在未填写的必填项
     */
    private boolean checkRatioRuleMustInput(DynamicObject row)
    {
        // scorelevels is required for every row. A default rule also needs its upper operator and
        // a number above 0; a between rule needs both operators and both numbers above 0. Any
        // other type needs only the levels.
        boolean res = false;
        // 比例规则设置(绩效等级) 必填
        if(HRStringUtils.isEmpty(row.getString("scorelevels")))
        {
            res = true;
            return res;
        }
        int numOne = row.getInt("numone");
        int numTwo = row.getInt("numtwo");
        String opeOne = row.getString("opeone");
        String opeTwo = row.getString("opetwo");
        String expType = row.getString("exptype");
        if(expType.equals(ExpTypeEnum.DEFAULT.getValue()))
        {
            if(HRStringUtils.isEmpty(opeTwo) || numTwo <= 0)
            {
                res = true;
                return res;
            }
        }
        else if (expType.equals(ExpTypeEnum.BETWEEN.getValue()))
        {
            if(HRStringUtils.isEmpty(opeOne) || numOne <= 0 || HRStringUtils.isEmpty(opeTwo) || numTwo <= 0)
            {
                res = true;
                return res;
            }
        }

        return res;
    }

    /**
     * 执行操作后
     * @param afterDoOperationEventArgs 变参
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();

        String operateKey = operate.getOperateKey();

        if (CHANGE_DATA_OPERATION.contains(operateKey)){

            // A missing or failed result skips the refresh, so the grid and the child control keep
            // what they showed before the operation.
            if (!HRObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult())
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()){

                DynamicObject dataEntity = this.getModel().getDataEntity();
                //操作成功后按当前默认转等级方式重新初始化
                if (dataEntity.getBoolean("isendeflevelrule")) {
                    // The layout is applied again to the saved rows, and the child control is
                    // filled again from the saved ratio rules.
                    this.initDefaultLevelStyle();
                }
                //操作成功后刷新自定义控件
                this.refreshCustomControlAp();
                //页面变成未修改状态，去除关闭提醒
                this.getModel().setDataChanged(false);
            }

        }

        // Every submit resets the flag, whether it succeeded or not; an empty string counts as
        // empty for HRStringUtils.isEmpty, so the next submit runs the coverage check again.
        if (HRStringUtils.equals(operateKey,  "submit")){
            this.getPageCache().put(IS_STILL_SUBMIT, "");
        }
    }

    /**
     * 关闭之前
     * @param e 事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);

        //关闭不拦截
        e.setSkipNoField(true);
    }


    /**
     * 未勾选启用默认等级规则,将等级规则的数据全部清空
     */
    private void deleteCloseLevelRule(){

        // Clears the scoring system, then makes each orgperfentry row current in turn so that
        // deleteEntryData removes that row's grid rows.
        this.getModel().setValue("scoresystem",null);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");

        for(int i = 0; i < dynamicObjectCollection.size(); i++) {

            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex("orgperfentry", i);
            entryOperate.deleteEntryData("levelconvertentry");
        }
    }

    /**
     * 更新最高分运算符
     * @param args 变参
     */
    private void updateMaxOperation(PropertyChangedArgs args) {

        // Used in score-segment mode: row i's lower operator and row i+1's upper operator are
        // always opposites, so a score on the boundary belongs to only one level. Example: "<" on
        // row 0 sets row 1's upper operator to "<=".
        ChangeData changeData = args.getChangeSet()[0];
        //控制最高分公式随最低分公式联动,提示可忽略
        String inputOperation = (String)changeData.getNewValue();
        String oldValue = (String)changeData.getOldValue();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObject object = dynamicObjectCollection.get(changeData.getParentRowIndex());
        DynamicObjectCollection entryEntities = object.getDynamicObjectCollection("levelconvertentry");
        int size = entryEntities.size();

        IDataModel model = this.getModel();

        //如果改动的值是最后一行则return
        if (size != changeData.getRowIndex() + 1) {

            if (HRStringUtils.equals(inputOperation, ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate())) {
                model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN.getOperate(),
                        changeData.getRowIndex() + 1);

            } else if (HRStringUtils.equals(inputOperation, ConvertOperateEnum.LESS_THAN.getOperate())) {
                model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(),
                        changeData.getRowIndex() + 1);

            } else if(HRStringUtils.isEmpty(inputOperation) && HRStringUtils.isNotEmpty(oldValue)) {

                if (HRStringUtils.equals(oldValue, ConvertOperateEnum.LESS_THAN.getOperate())) {
                    model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate());

                } else {
                    model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN.getOperate());
                }
            }
        }
    }

    /**
     * 默认排名转等级时最低排名运算符
     * @param args 变参
     */
    private void updateMinOperation(PropertyChangedArgs args) {

        // The same linking for ranking mode, in the other direction: row i's upper rank operator
        // sets the opposite lower operator on row i+1.
        ChangeData changeData = args.getChangeSet()[0];
        //控制最低排名公式随最高排名公式联动,提示可忽略
        String oldValue = (String)changeData.getOldValue();
        String inputOperation = (String)changeData.getNewValue();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObject object = dynamicObjectCollection.get(changeData.getParentRowIndex());
        DynamicObjectCollection entryEntities = object.getDynamicObjectCollection("levelconvertentry");
        int size = entryEntities.size();

        IDataModel model = this.getModel();

        //如果改动的值是最后一行则return
        if (size != changeData.getRowIndex() + 1) {

            if (HRStringUtils.equals(inputOperation, ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate())) {
                model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN.getOperate(),
                        changeData.getRowIndex() + 1);

            } else if (HRStringUtils.equals(inputOperation, ConvertOperateEnum.LESS_THAN.getOperate())) {
                model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(),
                        changeData.getRowIndex() + 1);

            } else if(HRStringUtils.isEmpty(inputOperation) && HRStringUtils.isNotEmpty(oldValue)) {

                if (HRStringUtils.equals(oldValue, ConvertOperateEnum.LESS_THAN.getOperate())) {
                    model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate());

                } else {
                    model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN.getOperate());
                }
            }
        }
    }

    /**
     * 初始化等级转换分录
     */
    private void initLevelConvertEntry(){

        //清空评分分制
        this.getModel().setValue("scoresystem",null);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dynamicObject = dataEntity.getDynamicObject("indperflevel");

        if(HRObjectUtils.isEmpty(dynamicObject)) { return; }

        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        IEntryOperate entryOperate = this.getModel();
        IDataModel model = this.getModel();

        // Each orgperfentry row gets one grid row per level, in the order of the set. Example: 4
        // levels and 2 orgperfentry rows give 4 rows under each, 8 in all.
        for(int i = 0; i< dynamicObjectCollection.size(); i++) {

            entryOperate.setEntryCurrentRowIndex("orgperfentry", i);
            //清空该绩效的等级设置
            model.deleteEntryData("levelconvertentry");

            for(DynamicObject object : entryEntity){

                //　按个人绩效等级逐级新增等级转换行
                int row = entryOperate.createNewEntryRow("levelconvertentry");
                model.setValue("scorelevel", object.getString("levelname"), row);
            }
            // Operators, bounds and locks are set at once for this row's new grid rows.
            this.reSetLevelConvertEntry(i);
        }
    }

    /**
     * 根据默认转等级方式重新设置等级转换分录的运算符、默认值和锁定状态
     * @param index 绩效
     */
    private void reSetLevelConvertEntry(int index){

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        DynamicObject object = dynamicObjectCollection.get(index);
        DynamicObjectCollection entryEntities = object.getDynamicObjectCollection("levelconvertentry");

        int size = entryEntities.size();

        // Sets up the rows as a chain of bands: each row takes its upper bound from the row above,
        // so a middle row's bound can only be entered at one end.
        switch (DefaultLevelStyleEnum.getDefaultLevelStyleEnum(dataEntity.getString("defaultlevelstyle"))){

            case SCORE_SEGMENT:
                //　默认转等级方式为分数转等级时
                for(int j = 0; j < size; j ++) {

                    // Score segments: every row starts with "<=" above and "<" below, and the
                    // upper operator is locked because updateMaxOperation sets it from the row
                    // above.
                    model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(), j);
                    model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN.getOperate(), j);

                    //锁定所有行最高分运算符，1-n联动修改
                    this.getView().setEnable(false, j, "scoremaxoperation");
                }

                //最后排名的最低分清空
                model.setValue("minscore", null, size - 1);
                model.setValue("scoreminoperation", null, size - 1);

                //锁定最后行最低分运算符
                this.getView().setEnable(false, size - 1, "scoreminoperation", "minscore");

                //清空第一行最高分字段
                model.setValue("maxscore", null, 0);
                model.setValue("scoremaxoperation", null, 0);

                //锁定最高分选项
                this.getView().setEnable(false, "maxscore");
                break;

            case RANKING:
                //　默认转等级方式为排名转等级时
                for(int j = 0; j < size; j ++) {

                    // Ranking: minrank and its operator are locked because maxRankChange and
                    // updateMinOperation fill them from the row above, while each row's upper
                    // operator stays editable.
                    model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(), j);
                    model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN.getOperate(), j);

                    //锁定最低排名运算符和最低排名，开放最高排名运算符
                    this.getView().setEnable(false, j, "scoreminoperation", "minrank");
                    this.getView().setEnable(true, j, "scoremaxoperation");
                }

                model.setValue("scoreminoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(), 0);
                model.setValue("scoremaxoperation", ConvertOperateEnum.LESS_THAN_OR_EQUAL.getOperate(), size - 1);

                //默认最小占比为0，最大占比为100, 锁定最后一排的`最高排名占比`和`最高运算符`
                model.setValue("minrank", 0, 0);
                model.setValue("maxrank", 100, size - 1);
                this.getView().setEnable(false, size - 1, "scoremaxoperation", "maxrank");

                break;
            default:
                break;
        }
    }

    /**
     * 初始化"等级转换"最低分、最高分、排名占比前的文本信息
     */
    private void initEntryText(){

        // Applies the same locks and edge clearing as reSetLevelConvertEntry and fills the row
        // prefixes, but never sets operators, so operators that were saved survive a layout after
        // load or save.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("orgperfentry");
        IDataModel model = this.getModel();

        for(int i = 0; i < dynamicObjectCollection.size();i++) {

            // The row-indexed setValue and setEnable calls below act on the grid of the
            // orgperfentry row made current here.
            model.setEntryCurrentRowIndex("orgperfentry", i);
            DynamicObjectCollection collection =
                    dynamicObjectCollection.get(i).getDynamicObjectCollection("levelconvertentry");
            int size = collection.size();

            for(int j = 0; j < size; j ++) {

                switch (DefaultLevelStyleEnum.getDefaultLevelStyleEnum(dataEntity.getString("defaultlevelstyle"))){

                    case SCORE_SEGMENT:
                        //最后排名的最低分清空
                        this.getModel().setValue("minscore", null, size - 1);
                        this.getModel().setValue("scoreminoperation", null, size - 1);

                        //清空第一排最高分字段
                        this.getModel().setValue("maxscore", null, 0);
                        this.getModel().setValue("scoremaxoperation", null, 0);
                        //锁定所有排的最高分运算符，1-n联动修改，提示可忽略
                        this.getView().setEnable(false, j, "scoremaxoperation");

                        //锁定最后一排最低分运算符和最低分，锁定最高分
                        this.getView().setEnable(false, size - 1, "scoreminoperation", "minscore");
                        this.getView().setEnable(false, "maxscore");

                        //设置等级分录最低分的'得分'前缀
                        this.getModel().setValue("scoretext", ResManager.getLocaleString(
                                ResManager.loadKDString("得分", "NordisRuleEdit_16", "opmc-pbs-formplugin"),
                                "NordisRuleEdit_16","opmc-pbs-formplugin"), j);
                        break;

                    case RANKING:
                        //锁定最低排名运算符和最低排名，以及最后一排的最高运算符和最高排名
                        this.getView().setEnable(false, j, "scoreminoperation", "minrank");
                        this.getView().setEnable(true, j, "scoremaxoperation");

                        this.getView().setEnable(false, size - 1, "scoremaxoperation", "maxrank");

                        //设置等级分录排名占比的'排名占比'前缀
                        this.getModel().setValue("ranktext", ResManager.getLocaleString(
                                ResManager.loadKDString("排名占比", "NordisRuleEdit_17", "opmc-pbs-formplugin"),
                                "NordisRuleEdit_17","opmc-pbs-formplugin"), j);

                        break;
                    default:
                        break;
                }
            }

            //刷新等级转换分录
            this.getView().updateView("levelconvertentry");
            // The grid view is updated and sent to the client once for each orgperfentry row.
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * 初始化默认转等级方式，修改默认转等级方式或开启启用默认等级规则时需要执行该方法
     */
    private void initDefaultLevelStyle() {

        // The selected style decides the caption, the header of the grid's group column, which
        // columns are shown and whether a scoring system is required. An empty or unknown style
        // changes none of these and sends an empty text map.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IFormView view = this.getView();
        HisModelBasedataEdit hisModelBasedataEdit = (HisModelBasedataEdit)view.getControl("scoresystem");
        EntryGrid grid = this.getControl("levelconvertentry");

        Map<String, Object> text = new HashMap(16);

        switch (DefaultLevelStyleEnum.getDefaultLevelStyleEnum(dataEntity.getString("defaultlevelstyle"))){
            case SCORE_SEGMENT:
                //根据分数段转等级设置
                text.put("text", ResManager.getLocaleString(
                        ResManager.loadKDString("根据分数段转等级设置", "NordisRuleEdit_20", "opmc-pbs-formplugin"),
                        "NordisRuleEdit_20", "opmc-pbs-formplugin"));

                grid.setColumnProperty("entryfieldgroupap", "header", ResManager.getLocaleString(
                        ResManager.loadKDString("得分区间", "NordisRuleEdit_21", "opmc-pbs-formplugin"),
                        "NordisRuleEdit_21", "opmc-pbs-formplugin"));


                view.setVisible(true, new String[]{"scoresystem", "minscore", "scoretext",
                        "maxscore", "scoredescription"});
                view.setVisible(false, new String[]{"maxrank", "minrank", "ranktext"});
                // A scoring system is required only for score segments, because checkLevelScoreMap
                // and minScoreChange read their bounds from it.
                hisModelBasedataEdit.setMustInput(true);

                break;
            case RANKING:
                //根据排名转等级设置
                text.put("text", ResManager.getLocaleString(
                        ResManager.loadKDString("根据排名转等级设置", "NordisRuleEdit_18", "opmc-pbs-formplugin"),
                            "NordisRuleEdit_18", "opmc-pbs-formplugin"));
                grid.setColumnProperty("entryfieldgroupap", "header", ResManager.getLocaleString(
                        ResManager.loadKDString("排名区间", "NordisRuleEdit_19", "opmc-pbs-formplugin"),
                            "NordisRuleEdit_19", "opmc-pbs-formplugin"));

                view.setVisible(false, new String[]{"scoresystem", "minscore", "scoretext",
                        "maxscore", "scoredescription"});
                view.setVisible(true, new String[]{"maxrank", "minrank", "ranktext"});
                hisModelBasedataEdit.setMustInput(false);

                break;
            default:
                break;
        }

        // Sends the caption text to the "segmentgradeap" control, and then refreshes the locks and
        // prefixes of the rows.
        this.getView().updateControlMetadata("segmentgradeap", text);
        //更新最低分，最高分，排名占比的文本信息
        this.initEntryText();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only the level set's F7 is handled here; registerListener adds this plugin to that field
        // alone.
        String fieldKey = ((Control)beforeF7SelectEvent.getSource()).getKey();

        if (HRStringUtils.equals("indperflevel", fieldKey)) {

            IPageCache iPageCache = this.getPageCache();
            DynamicObject dataEntity = this.getModel().getDataEntity();

            // With a level set already chosen and no confirmation yet, opening the list is
            // cancelled and a prompt is shown. A first choice on an empty field opens without a
            // prompt.
            if (!HRObjectUtils.isEmpty(dataEntity.get("indperflevel")) &&
                    HRStringUtils.isEmpty(iPageCache.get(PERF_LEVEL_CHANGE_CONFIRM))) {

                this.getView().showConfirm(ResManager.loadKDString("切换个人绩效等级，已配置内容将被清空，确认切换？",
                        "NordisRuleEdit_22", "opmc-pbs-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(PERF_LEVEL_MAPPING_CHANGE, this));

                beforeF7SelectEvent.setCancel(true);

            } else if(HRStringUtils.isNotEmpty(iPageCache.get(PERF_LEVEL_CHANGE_CONFIRM))) {

                // This is the click made after Yes: the flag is removed so that the next F7
                // opening asks again.
                iPageCache.remove(PERF_LEVEL_CHANGE_CONFIRM);

            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {

        super.registerListener(eventObject);
        // Without this registration, beforeF7Select would never be called and a level set could be
        // changed without the prompt.
        BasedataEdit indPerfLevel = this.getControl("indperflevel");
        indPerfLevel.addBeforeF7SelectListener(this);

    }

    private void showNordisRuleTip(){

        // Opens the "pbs_checksumtip" form as a modal window when the range test on the ratio sums
        // fails in checkRatioRuleEntry.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbs_checksumtip");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        this.getView().showForm(parameter);

    }
}
