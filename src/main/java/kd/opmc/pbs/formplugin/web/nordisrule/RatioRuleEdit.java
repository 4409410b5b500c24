/*
 * Lets the user edit the ratio rules of one row of a parent form's orgperfentry entry in a custom
 * editor control, checks them, and writes them back to that row's ratioruleentry sub-entry.
 * beforeBindData reads the parent's performance levels, caches their names, and sends the editor
 * the level options plus the stored rules. customEvent receives the editor's whole rule list as
 * JSON. checkRatioRule counts each level's uses across single-level and two-level rules in maps
 * shared by the check helpers, and stops at the first broken rule with a notification. On failure
 * the editor is reloaded from the stored entry; on success the entry is rebuilt from the list.
 */
package kd.opmc.pbs.formplugin.web.nordisrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.Triple;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.common.enums.ExpTypeEnum;

public class RatioRuleEdit extends HRDataBaseEdit {
    /**
     * 分比公式
     */
    private static final String LINE_RATIO_RULES = "lineRatioRules";
    /**
     * 修改的行
     */
    private static final String UPDATE_ROW = "updateRow";

    /**
     * Constants ending in _M are the camelCase keys of the editor's JSON; their lowercase twins
     * are the field names of the ratioruleentry rows. SCORE_LEVELS serves as both.
     */
    private static final String SCORE_LEVELS = "scoreLevels";
    /**
     * Page-cache key for the JSON list of level names, written by beforeBindData and read by
     * checkRatioRule.
     */
    private static final String ALL_LEVELNAMES = "alllevelnames";
    private static final String OPE_TWO = "opetwo";

    private static final String OPE_TWO_M = "opeTwo";
    private static final String NUM_TWO = "numtwo";

    private static final String NUM_TWO_M = "numTwo";
    private static final String EXP_TYPE = "exptype";
    private static final String EXP_TYPE_M = "expType";
    private static final String NUM_ONE = "numone";
    private static final String NUM_ONE_M = "numOne";
    private static final String OPE_ONE = "opeone";
    private static final String OPE_ONE_M = "opeOne";
    /**
     * Custom-parameter key holding the parent orgperfentry row index; when it is absent, row 0 is
     * used.
     */
    private static final String INDEX = "index";

    @Override
    public void registerListener(EventObject ev) {
        super.registerListener(ev);
    }

    /**
     * The event argument is a JSON object in which lineRatioRules is the full rule list and
     * updateRow is the list position being edited. If lineRatioRules has any other shape, nothing
     * is checked or written.
     */
    public void customEvent(CustomEventArgs ce) {
        String eventArgs = ce.getEventArgs();
        Map<String, Object> requestMap = (Map<String, Object>)JSON.parseObject(eventArgs, HashMap.class);
        Object lineRatioRules = requestMap.get(LINE_RATIO_RULES);
        Object updateRow = requestMap.get(UPDATE_ROW);
        if (lineRatioRules instanceof JSONArray) {
            JSONArray lineRatioRulesAr = (JSONArray)lineRatioRules;
            // A failed check reloads the editor from the stored entry, so the submitted list is
            // dropped from view. The only write on failure is the operator reset done in the
            // operator-and-number checks.
            if(!checkRatioRule(lineRatioRulesAr, updateRow)){
                refreshCustomControlAp();
                return;
            }
            // 创建分比公式分录数据
            createRatioRuleEntity(lineRatioRulesAr, getParentRow());
        }
    }

    /**
     * 计分区间和公式规则校验
     *
     * @param lineRatioRules
     *            公式规则
     * @param updateRow
     *            编辑中的数据
     * @return 校验结果
     */
    private boolean checkRatioRule(JSONArray lineRatioRules, Object updateRow) {
        // Level names are cached only when the parent has levels. Without them every submission
        // returns false here with no notification, and the editor is reloaded.
        String alllevelnames = getPageCache().get(ALL_LEVELNAMES);
        if (ObjectUtils.isEmpty(alllevelnames)) {
            return false;
        }
        // 所有等级项名称组合
        JSONArray alllevelnameArr = JSON.parseArray(alllevelnames);
        // 单项名称出现次数
        Map<String, Integer> singleNameCountMap = new HashMap<>(16);
        // 组合名称出现次数
        Map<String, Integer> combNameCountMap = new HashMap<>(16);
        // 全部名称出现次数
        Map<String, Integer> allNameCountMap = new HashMap<>(16);

        // 等级名称的排序位置
        Map<String, Integer> indexNameMap = new HashMap<>(16);
        // 组合名称，若组合名已经被使用需要查出原组合名
        Map<String, String> combNameRelMap = new HashMap<>(16);
        String levelname =null;
        // Each level starts at count 0 in all three maps, and its list position is kept for the
        // adjacency check and pair ordering. A repeated name keeps only its last position.
        for (int i = 0; i < alllevelnameArr.size(); i++) {
            levelname = alllevelnameArr.getString(i);
            combNameCountMap.put(levelname, 0);
            singleNameCountMap.put(levelname, 0);
            allNameCountMap.put(levelname, 0);
            indexNameMap.put(levelname, i);
        }
        // 公式匹配辅助
        Map<String, Triple<String, Integer, String>> tempTripleMap = new HashMap<>(16);
        JSONObject updateObject = null;
        // Rules without levels are skipped, but they still occupy positions when compared with
        // updateRow.
        for (int i = 0; i < lineRatioRules.size(); i++) {
            JSONObject jsonObject = lineRatioRules.getJSONObject(i);
            JSONArray scoreLevels = jsonObject.getJSONArray(SCORE_LEVELS);
            if(scoreLevels==null||scoreLevels.size()==0){
                continue;
            }
            // 需要放到最后处理
            if(!ObjectUtils.isEmpty(updateRow) && ((Integer)updateRow).intValue() == i){
                updateObject = lineRatioRules.getJSONObject(i);
                getView().getPageCache().put(UPDATE_ROW,Integer.toString(i));
                continue;
            }
            if (!cycleLineRatioRule(jsonObject, combNameRelMap, singleNameCountMap, combNameCountMap, allNameCountMap, indexNameMap, tempTripleMap)) {
                return false;
            }
        }
        /* 针对更新的行数据放到最后处理*/
        if(updateObject!=null){
            if (!cycleLineRatioRule(updateObject, combNameRelMap, singleNameCountMap, combNameCountMap, allNameCountMap, indexNameMap, tempTripleMap)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Dispatches by level count: more than two is rejected, two goes to checkTwoName and one to
     * checkOneName. Callers skip null or empty level lists before calling this.
     */
    private boolean cycleLineRatioRule(JSONObject jsonObject,Map<String, String> combNameRelMap ,
                                       Map<String, Integer> singleNameCountMap,  Map<String, Integer> combNameCountMap,
                                       Map<String, Integer> allNameCountMap , Map<String, Integer> indexNameMap, Map<String, Triple<String, Integer, String>> tempTripleMap){
        JSONArray scoreLevels = jsonObject.getJSONArray(SCORE_LEVELS);
        if (scoreLevels.size() > 2) {
            getView().showErrorNotification(ResManager.loadKDString("仅支持两个等级组合设置。（例如：不支持设置A+B+C≤10%。）", "RatioRuleEdit_13", "opmc-pbs-formplugin"));
            return false;
        }
        if (scoreLevels.size() == 2) {
            if (!checkTwoName(jsonObject, combNameRelMap, singleNameCountMap, combNameCountMap, allNameCountMap, indexNameMap,
                    tempTripleMap)) {
                return false;
            }
        }
        if (scoreLevels.size() == 1) {
            if (!checkOneName(jsonObject, combNameRelMap, singleNameCountMap, allNameCountMap, indexNameMap, tempTripleMap)) {
                return false;
            }
        }
        return true;
    }
    /**
     * The checks run in a fixed order: duplicate pair, adjacency, either level already in a pair,
     * both levels already set singly, non-default type, then operator and number against any
     * single rule of either level. The pair is recorded and counted only after all of them pass.
     * Example with levels [S, A, B]: S+A has positions 0 and 1, a difference of 1, and is recorded
     * as S->A with key S_A. A later A+B then fails because A's pair count is 1.
     */
    private boolean checkTwoName(JSONObject jsonObject, Map<String, String> combNameRelMap,
        Map<String, Integer> singleNameCountMap, Map<String, Integer> combNameCountMap, Map<String, Integer> allNameCountMap,
        Map<String, Integer> indexNameMap, Map<String, Triple<String, Integer, String>> tempTripleMap) {
        JSONArray scoreLevels = jsonObject.getJSONArray(SCORE_LEVELS);
        String opeTwo = jsonObject.getString(OPE_TWO_M);
        // A missing upper number becomes 0, which later skips the numeric comparisons.
        Integer numTwo = (null == jsonObject.getInteger(NUM_TWO_M)) ? 0 : jsonObject.getInteger(NUM_TWO_M);
        String expType = jsonObject.getString(EXP_TYPE_M);
        String firstName = scoreLevels.getString(0);
        String secondName = scoreLevels.getString(1);
        Pair<String, String> minMaxPair = getMinMaxPair(firstName, secondName, indexNameMap);
        // Tests whether the lower name is a recorded pair start and the higher name is a recorded
        // pair end.
        if (combNameRelMap.containsKey(minMaxPair.getKey()) && combNameRelMap.containsValue(minMaxPair.getValue())) {
            getView().showErrorNotification(ResManager.loadKDString("不支持相同组合等级重复设置。（例如：不支持同时设置A+B＜3%和A+B＜2%）。",
                "RatioRuleEdit_14", "opmc-pbs-formplugin"));
            return false;
        }
        // Both names must be in the cached level list. Their positions follow the order of the
        // parent's level entries.
        int firstIndex = indexNameMap.get(firstName);
        int secondIndex = indexNameMap.get(secondName);
        // 等级是否跨级设置
        if (Math.abs(firstIndex - secondIndex) != 1) {
            getView().showErrorNotification(
                ResManager.loadKDString("组合等级不支持跨级设置。", "RatioRuleEdit_2", "opmc-pbs-formplugin"));
            return false;
        }
        if (combNameCountMap.get(firstName) > 0 || combNameCountMap.get(secondName) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("该等级已被组合使用过，无法再次组合。（举例说明：不允许设置A+B＜3%,B+C＜2%，但可以设置A+B＜3%，A＜2%）",
                "RatioRuleEdit_15", "opmc-pbs-formplugin"));
            return false;
        } else if (singleNameCountMap.get(firstName) > 0 && singleNameCountMap.get(secondName) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("针对组合等级，只支持对其中某一等级再设置公式规则。（例如：支持设置S+A＜10，A＜5；支持设置S+A＜10，S＜5；不支持设置S+A＜10，A＜5，S＜5。）",
                "RatioRuleEdit_16", "opmc-pbs-formplugin"));
            return false;
        } else if (!ExpTypeEnum.DEFAULT.getValue().equals(expType)) {
            getView().showErrorNotification(ResManager.loadKDString("组合等级的“公式”只能支持“默认”。（例如：不支持设置“区间”，2%＜A+B＜5%。）", "RatioRuleEdit_17",
                "opmc-pbs-formplugin"));
            return false;
        } else {
            // 与已单独设置的等级公式进行校验
            Triple<String, Integer, String> opeNumTriple0 = tempTripleMap.get(firstName);
            if (null != opeNumTriple0) {
                if (!checkTwoOpeNum(opeTwo, numTwo, opeNumTriple0)) {
                    return false;
                }
            }
            Triple<String, Integer, String> opeNumTriple1 = tempTripleMap.get(secondName);
            if (null != opeNumTriple1) {
                if (!checkTwoOpeNum(opeTwo, numTwo, opeNumTriple1)) {
                    return false;
                }
            }
            // Stored with the lower position first, so getRelName can find the partner from either
            // side and checkOneName can rebuild the same triple key.
            combNameRelMap.put(minMaxPair.getKey(), minMaxPair.getValue());
            tempTripleMap.put(minMaxPair.getKey() + "_" + minMaxPair.getValue(), new Triple<>(opeTwo, numTwo, expType));
            countName(firstName, allNameCountMap);
            countName(secondName, allNameCountMap);
            countName(firstName, combNameCountMap);
            countName(secondName, combNameCountMap);
        }
        return true;
    }

    /**
     * Validates a single-level rule in this order: interval bounds, conflicts with a pair already
     * holding the level, then use counts. It then records the rule's triple under the level name.
     * Example with pair S+A stored with number 10: rule A with 5 finds partner S, has default
     * type, and passes because 5 < 10. A's single count becomes 1 and its total becomes 2.
     */
    private boolean checkOneName(JSONObject jsonObject, Map<String, String> combNameRelMap,
        Map<String, Integer> singleNameCountMap, Map<String, Integer> allNameCountMap, Map<String, Integer> indexNameMap,
        Map<String, Triple<String, Integer, String>> tempTripleMap) {
        JSONArray scoreLevels = jsonObject.getJSONArray(SCORE_LEVELS);
        String opeTwo = jsonObject.getString(OPE_TWO_M);
        Integer numTwo = (null == jsonObject.getInteger(NUM_TWO_M)) ? 0 : jsonObject.getInteger(NUM_TWO_M);
        Integer numOne = (null == jsonObject.getInteger(NUM_ONE_M)) ? 0 : jsonObject.getInteger(NUM_ONE_M);
        String expType = jsonObject.getString(EXP_TYPE_M);
        // 等级名称
        int count = 0;
        String tempName = scoreLevels.getString(0);
        String relName = getRelName(tempName, combNameRelMap);
        if (ExpTypeEnum.BETWEEN.getValue().equals(expType)) {
            // A zero or missing bound skips this order check. For example, numOne 2 with numTwo 5
            // passes, while 5 with 5 fails.
            if (0 != numOne && 0 != numTwo) {
                // 最小比例需小于最大比例
                if (numTwo <= numOne) {
                    getView().showErrorNotification(ResManager.loadKDString("公式设置为“区间”时，最低比例应小于最高比例。", "RatioRuleEdit_6", "opmc-pbs-formplugin"));
                    return false;
                }
            }
        }
        // 组合中的另一等级已单独设置过公式，该等级不允许再单独设置
        if (HRStringUtils.isNotEmpty(relName) && singleNameCountMap.get(relName) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("针对组合等级，只支持对其中某一等级再设置公式规则。（例如：支持设置S+A＜10，A＜5；支持设置S+A＜10，S＜5；不支持设置S+A＜10，A＜5，S＜5。）",
                "RatioRuleEdit_16", "opmc-pbs-formplugin"));
            return false;
        }
        // When the level is already in a pair, the rule's type must be default, and its operator
        // and number must fit the triple stored for that pair.
        if (HRStringUtils.isNotEmpty(relName)) {
            if (!ExpTypeEnum.DEFAULT.getValue().equals(expType)) {
                getView().showErrorNotification(ResManager.loadKDString("设置组合等级后，再单独设置等级，公式锁定“默认”。（例如：A+B＜5%，设置A时，默认为A＜5%。）", "RatioRuleEdit_18",
                    "opmc-pbs-formplugin"));
                return false;
            }
            Pair<String, String> minMaxPair = getMinMaxPair(tempName, relName, indexNameMap);
            Triple<String, Integer, String> opeNumTriple =
                tempTripleMap.get(minMaxPair.getKey() + "_" + minMaxPair.getValue());
            if (!checkOneOpeNum(opeTwo, numTwo, opeNumTriple)) {
                return false;
            }
        }
        // 同一个等级不支持多次设置，单项名称出现次数
        count = countName(tempName, singleNameCountMap);
        if (count > 1) {
            getView().showErrorNotification(ResManager.loadKDString("同一等级不支持重复设置。", "RatioRuleEdit_8", "opmc-pbs-formplugin"));
            return false;
        }
        // 每个等级最多只支持设置2次
        count = countName(tempName, allNameCountMap);
        // A level in a pair already has a total of 1, so the pair plus one single rule reaches 2.
        // A second single rule is caught earlier by the single-count check.
        if (count > 2) {
            getView().showErrorNotification(ResManager.loadKDString("每个等级最多只支持设置两次。（例如：A＜5%，A+B＜10%。）", "RatioRuleEdit_19", "opmc-pbs-formplugin"));
            return false;
        }
        // Recorded after the counts, so a later pair that includes this level is compared against
        // it in checkTwoOpeNum.
        tempTripleMap.put(tempName, new Triple<>(opeTwo, numTwo, expType));
        return true;
    }

    /**
     * Compares a single rule with the triple of the pair that already holds its level. When both
     * operators are set they must be equal; on a mismatch, opetwo on the cached edited row is
     * cleared before failing. The single number must be below the pair's: single 5 under pair 10
     * passes, while 10 or 12 fails. A zero on either side skips this comparison.
     */
    private boolean checkOneOpeNum(String opeTwo, Integer numTwo, Triple<String, Integer, String> opeNumTriple) {
        if (HRStringUtils.isNotEmpty(opeTwo) && HRStringUtils.isNotEmpty(opeNumTriple.getA())
            && !opeTwo.equals(opeNumTriple.getA())) {
            getView().showErrorNotification(ResManager.loadKDString("设置组合等级后，再单独设置等级，运算符方向需保持一致。（例如：A＜10%，不支持设置A+B＞15%。）",
                "RatioRuleEdit_20", "opmc-pbs-formplugin"));
            // The cached position indexes ratioruleentry directly. This works because
            // createRatioRuleEntity writes one entry row per list item in list order, including
            // items without levels.
            String updateRow = getView().getPageCache().get(UPDATE_ROW);
            updateRatioRuleEntity(getParentRow(), OPE_TWO, "", Integer.parseInt(updateRow));
            return false;
        }
        if (0 != numTwo && 0 != opeNumTriple.getB() && numTwo >= opeNumTriple.getB()) {
            getView().showErrorNotification(ResManager.loadKDString("组合等级的值应大于单独等级的值。（例如：A＜10%，不支持设置A+B＜5%。）", "RatioRuleEdit_21",
                "opmc-pbs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Covers the case where the single rule was recorded before the pair. The operator rule and
     * reset are the same as in checkOneOpeNum, but here the pair number must exceed the single
     * one: pair 10 over single 5 passes, pair 5 fails. A single rule of interval type cannot join
     * a pair at all.
     */
    private boolean checkTwoOpeNum(String opeTwo, Integer numTwo, Triple<String, Integer, String> opeNumTriple) {
        if (HRStringUtils.isNotEmpty(opeTwo) && HRStringUtils.isNotEmpty(opeNumTriple.getA())
            && !opeTwo.equals(opeNumTriple.getA())) {
            getView().showErrorNotification(ResManager.loadKDString("设置组合等级后，再单独设置等级，运算符方向需保持一致。（例如：A＜10%，不支持设置A+B＞15%。）",
                "RatioRuleEdit_20", "opmc-pbs-formplugin"));
            String updateRow = getView().getPageCache().get(UPDATE_ROW);
            updateRatioRuleEntity(getParentRow(), OPE_TWO, "", Integer.parseInt(updateRow));
            return false;
        }
        if (0 != numTwo && 0 != opeNumTriple.getB() && numTwo <= opeNumTriple.getB()) {
            getView().showErrorNotification(ResManager.loadKDString("组合等级的值应大于单独等级的值。（例如：A＜10%，不支持设置A+B＜5%。）", "RatioRuleEdit_21",
                "opmc-pbs-formplugin"));
            return false;
        }
        String expType = opeNumTriple.getC();
        if (ExpTypeEnum.BETWEEN.getValue().equals(expType)) {
            getView().showErrorNotification(ResManager.loadKDString("已单独设置区间的等级不支持再进行组合设置。（例如：设置2＜A≤3，不支持设置A+B≥4。）",
                "RatioRuleEdit_22", "opmc-pbs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取较小的名称和较大的名称（根据排序）
     *
     * @param firstName 等级名称
     * @param secondName 等级名称
     * @param indexNameMap 等级名称的排序位置
     * @return 排序在前的名称和排序在后的名称
     */
    private Pair<String, String> getMinMaxPair(String firstName, String secondName, Map<String, Integer> indexNameMap) {
        // The lower position comes first. Equal positions return secondName first.
        if (indexNameMap.get(firstName) - indexNameMap.get(secondName) < 0) {
            return new Pair<>(firstName, secondName);
        }
        return new Pair<>(secondName, firstName);
    }

    /**
     * 获取组合名称
     *
     * @param name 等级名称
     * @param combNameRelMap 组合名称关系
     * @return 与该等级组合的等级名称
     */
    private String getRelName(String name, Map<String, String> combNameRelMap) {
        if (HRStringUtils.isEmpty(name)) {
            return null;
        }
        if (combNameRelMap.containsValue(name)) {
            for (Map.Entry<String, String> entry : combNameRelMap.entrySet()) {
                if (name.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return combNameRelMap.get(name);
    }

    /**
     * Increments the name's count and returns the new value. A name that is not in the map is not
     * added and returns 0, so count-limit checks never fail for it.
     */
    private int countName(String name, Map<String, Integer> nameCountMap) {
        int num = 0;
        Integer value = nameCountMap.get(name);
        if (value != null) {
            num = value.intValue();
            nameCountMap.put(name, ++num);
        }
        return num;
    }

    /**
     * 创建分比公式分录数据
     * 
     * @param lineRatioRules 分比公式
     * @param parentRow 绩效方案行索引
     */
    private void createRatioRuleEntity(JSONArray lineRatioRules, int parentRow) {
        IFormView parentView = getView().getParentView();
        IEntryOperate entryOperate = parentView.getModel();
        // The sub-entry operations below act on the current orgperfentry row, so that row must be
        // selected first.
        entryOperate.setEntryCurrentRowIndex("orgperfentry", parentRow);
        AbstractFormDataModel model = (AbstractFormDataModel)parentView.getModel();
        // All values are set inside the model's beginInit/endInit block, and the entry is cleared
        // first so row positions match list positions.
        model.beginInit();
        // 清空分比公式分录数据
        model.deleteEntryData("ratioruleentry");
        JSONObject jsonObject = null;
        int row = 0;
        for (int i = 0; i < lineRatioRules.size(); i++) {
            jsonObject = lineRatioRules.getJSONObject(i);
            row = entryOperate.createNewEntryRow("ratioruleentry");
            model.setValue(EXP_TYPE, jsonObject.getString(EXP_TYPE_M), row);
            model.setValue(NUM_ONE, jsonObject.getInteger(NUM_ONE_M), row);
            model.setValue(OPE_ONE, jsonObject.getString(OPE_ONE_M), row);
            model.setValue(OPE_TWO, jsonObject.getString(OPE_TWO_M), row);
            model.setValue(NUM_TWO, jsonObject.getInteger(NUM_TWO_M), row);
            // Levels are stored as JSON text, and an empty or missing list is stored as null.
            // buildLineRatioRules parses this text back.
            if (ObjectUtils.isEmpty(jsonObject.getJSONArray(SCORE_LEVELS))) {
                model.setValue(SCORE_LEVELS, null, row);
            } else {
                model.setValue(SCORE_LEVELS, jsonObject.getString(SCORE_LEVELS), row);
            }
        }
        model.endInit();
        parentView.updateView("ratioruleentry");
        // The parent's model was changed from this child view, so the parent view's updates are
        // sent through this view.
        getView().sendFormAction(parentView);
    }

    /**
     * 更新分比公式分录数据
     * @param parentRow 绩效方案行索引
     * @param propName 公式属性名
     * @param value  属性值
     * @param updateRow  分比公式分录更新行索引
     */
    private void updateRatioRuleEntity(int parentRow,String propName,Object value,int updateRow){
        IFormView parentView = getView().getParentView();
        IEntryOperate entryOperate = parentView.getModel();
        entryOperate.setEntryCurrentRowIndex("orgperfentry", parentRow);
        AbstractFormDataModel model = (AbstractFormDataModel)parentView.getModel();
        model.beginInit();
        model.setValue(propName, value, updateRow);
        model.endInit();
        parentView.updateView("ratioruleentry");
        getView().sendFormAction(parentView);
    }

    /**
     * 构建分比公式到编辑器
     * 
     * @param lineRatioRules 分比公式
     * @param index 绩效方案行索引
     * @param parentView 绩效方案
     */
    private void buildLineRatioRules(List<Map<String, Object>> lineRatioRules, int index, IFormView parentView) {
        IEntryOperate entryOperate = parentView.getModel();
        entryOperate.setEntryCurrentRowIndex("orgperfentry", index);
        DynamicObjectCollection ratioRuleEntry = entryOperate.getEntryEntity("ratioruleentry");
        DynamicObject ratioRule = null;
        Map<String, Object> ratioRuleMap = null;
        String scoreLevels = null;
        for (int i = 0; i < ratioRuleEntry.size(); i++) {
            ratioRule = ratioRuleEntry.get(i);
            ratioRuleMap = new HashMap<>(16);
            ratioRuleMap.put(EXP_TYPE_M, ratioRule.getString(EXP_TYPE));
            // A stored 0 is sent as an empty string, so the editor shows a blank number instead of
            // zero.
            ratioRuleMap.put(NUM_ONE_M, ratioRule.getInt(NUM_ONE)==0? "" : ratioRule.getInt(NUM_ONE));
            ratioRuleMap.put(OPE_ONE_M, ratioRule.getString(OPE_ONE));
            ratioRuleMap.put(OPE_TWO_M, ratioRule.getString(OPE_TWO));
            ratioRuleMap.put(NUM_TWO_M, ratioRule.getInt(NUM_TWO)==0? "" : ratioRule.getInt(NUM_TWO));
            scoreLevels = ratioRule.getString(SCORE_LEVELS);
            if (HRStringUtils.isNotEmpty(scoreLevels)) {
                // The level text written by createRatioRuleEntity is parsed back into an array.
                // Missing text becomes an empty array, so the editor always receives a list.
                ratioRuleMap.put(SCORE_LEVELS, JSON.parseArray(scoreLevels));
            } else {
                ratioRuleMap.put(SCORE_LEVELS, new String[0]);
            }
            // The unit is fixed to percent for every rule.
            ratioRuleMap.put("unit", "%");
            lineRatioRules.add(ratioRuleMap);
        }
    }

    /**
     * Returns the parent orgperfentry row from the index custom parameter, or 0 when it is absent.
     * The value must parse as an integer.
     */
    private int getParentRow() {
        Object index = getView().getFormShowParameter().getCustomParams().get(INDEX);
        return index == null ? 0 : Integer.parseInt(index.toString());
    }

    /**
     * Resends only the stored rules of the current row to the editor, replacing what the user
     * submitted. The level options and read-only flag are not resent.
     */
    private void refreshCustomControlAp() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object index = customParams.get(INDEX);
        // 绩效方案
        IFormView parentView = getView().getParentView();
        // 构建设置数据
        CustomControl formulaeditor = getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>(16);
        List<Map<String, Object>> lineRatioRules = new ArrayList<>(10);
        data.put(LINE_RATIO_RULES, lineRatioRules);
        // The current time makes each refresh's data differ from the previous one, even when the
        // rules are unchanged.
        data.put("time", System.currentTimeMillis());
        formulaeditor.setData(data);
        int indexN = index == null ? 0 : Integer.parseInt(index.toString());
        buildLineRatioRules(lineRatioRules, indexN, parentView);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object index = customParams.get(INDEX);
        // 绩效方案
        IFormView parentView = getView().getParentView();
        DynamicObject parentDataEntity = parentView.getModel().getDataEntity();
        // 所有等级
        DynamicObject indPerfLevel = parentDataEntity.getDynamicObject("indperflevel");
        // 构建编辑器中的不同等级选项
        CustomControl formulaeditor = getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>(16);
        // The editor is read-only only when the form is opened in view status.
        data.put("readOnly", OperationStatus.VIEW == status);
        List<Map<String, String>> allScoreLevels = new ArrayList<>(10);
        data.put("allScoreLevels", allScoreLevels);
        List<Map<String, Object>> lineRatioRules = new ArrayList<>(10);
        data.put(LINE_RATIO_RULES, lineRatioRules);
        formulaeditor.setData(data);
        // Records this page's id in the parent's page cache under showPageId.
        parentView.getPageCache().put("showPageId", getView().getPageId());
        // 没有等级时只保留初始化的数据
        if (indPerfLevel == null) {
            return;
        }
        DynamicObjectCollection indPerfLevelEntry = indPerfLevel.getDynamicObjectCollection("entryentity");
        if (indPerfLevelEntry.size() == 0) {
            return;
        }
        // Localized level names serve as both display title and value, so rules and all checks
        // identify levels by these names in this order.
        List<String> levelnames = indPerfLevelEntry.stream()
            .map(item -> item.getLocaleString("levelname").getLocaleValue()).collect(Collectors.toList());
        getPageCache().put(ALL_LEVELNAMES, JSON.toJSONString(levelnames));
        Map<String, String> scoreMap = null;
        for (String levelName : levelnames) {
            scoreMap = new HashMap<>(16);
            scoreMap.put("title", levelName);
            scoreMap.put("value", levelName);
            allScoreLevels.add(scoreMap);
        }
        int indexN = index == null ? 0 : Integer.parseInt(index.toString());
        IEntryOperate entryOperate = parentView.getModel();
        entryOperate.setEntryCurrentRowIndex("orgperfentry", indexN);
        buildLineRatioRules(lineRatioRules, indexN, parentView);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
    }
}
