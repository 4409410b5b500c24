/*
 * Exercises the pbs_nordisrule form and its list, the pbs_checksumtip page, and the embedded
 * pbs_ratiorule page whose custom control edits ratio rules. setUp stores two level schemes, a
 * score system with range 0 to 100, and a permission grant for user 1. The helpers turn short rule
 * strings into the editor's JSON change event, send it, then run save or submit and reduce the
 * outcome to "tip", "ok" or the last notice. The level-conversion tests switch the default style
 * by answering Yes to its confirm, then check operators, bounds, and enabled and required states
 * per entry row index.
 */
package kd.opmc.pbs.formplugin.web.nordisrule;

import static org.junit.Assert.*;

import java.util.*;
import java.util.regex.*;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NordisRuleTest {
    /**
     * Three fixed single-level shares, 50 + 30 + 20 = 100, which pass every ratio check; used
     * where a test needs the ratio part out of the way.
     */
    private static final String[] OK = {"A=50", "B=30", "C=20"};
    /**
     * Keys made in setUp: level holds levels A, B and C, level2 holds X and Y, and sys is the
     * score system with range 0 to 100.
     */
    private long level, level2, sys;

    @Before
    public void setUp() {
        Browser.reset();
        level = levels("A", "B", "C");
        level2 = levels("X", "Y");
        sys = save(obj("pbs_scoresystem", "minscore", 0, "maxscore", 100));
        // Grant for user 1 on this entity; the rights test shows that editing a stored rule's
        // ratio page also needs a second grant.
        grant("24BC1SMQXGOE", "47156aff000000ac");
    }

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        // Arguments alternate field name and value; an odd count throws
        // ArrayIndexOutOfBoundsException at kv[i + 1], and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static long save(DynamicObject o) {
        // The helper is chosen by the object's own entity name, so any object built by obj() can
        // be saved this way; the returned key is cast to Long.
        return (Long) new HRBaseServiceHelper(o.getDataEntityType().getName()).save(o);
    }

    private static long levels(String... names) {
        DynamicObject o = obj("pbs_indperflevel");
        for (String n : names) {
            // One entry row per name, in the given order; the level rows on the rule form follow
            // this order.
            o.getDynamicObjectCollection("entryentity").addNew().set("levelname", n);
        }
        return save(o);
    }

    private static void grant(String app, String item) {
        save(obj("perm_grant", "user", 1L, "app", app, "entity", "pbs_nordisrule", "permitem", item));
    }

    private static Object pk(Page p) {
        return p.model().getDataEntity().getPkValue();
    }

    private static DynamicObject stored(Page p) {
        return new HRBaseServiceHelper("pbs_nordisrule").loadSingle(pk(p));
    }

    private Page rule() {
        Page p = Browser.open("pbs_nordisrule");
        // Choosing the A/B/C levels builds the level rows and reopens the ratio page, so most
        // tests start from here.
        p.pick("indperflevel").choose(level);
        return p;
    }

    private static Page ratio(Page p) {
        return p.child("pbs_ratiorule");
    }

    private static Map<String, Object> editor(Page ratioPage) {
        // The control's data map carries allScoreLevels, lineRatioRules and readOnly, which is
        // what the tests read.
        return (Map<String, Object>) ((CustomControl) ratioPage.view().getControl("customcontrolap")).getData();
    }

    private static OperationStatus ratioStatus(Page p) {
        // The status the ratio page was opened with; the tests use it to tell whether the current
        // rights allow editing ratios.
        return ratio(p).view().getFormShowParameter().getStatus();
    }

    /** The ratio editor sends all its rules: "A<=30", "A*" (not limited), "10<A<40", "A+B<=60". */
    private static Page edit(Page p, Integer updateRow, String... rules) {
        JSONArray list = new JSONArray();
        for (String s : rules) {
            // Group 1 is an optional lower bound before "<", group 2 the levels joined by "+",
            // group 3 an operator or "*", and group 4 a trailing number that may be empty.
            // "10<A<40" gives numOne "10", opeOne "<", levels [A], opeTwo "<", numTwo "40" and
            // expType "2"; "A+B<=60" gives levels [A, B], opeTwo "<=", numTwo "60" and expType
            // "0"; "A*" gives expType "1", no operator and numTwo "".
            Matcher m = Pattern.compile("(?:(\\d+)<)?([A-Z+]+)(\\*|[<>=]=?)?(\\d*)").matcher(s);
            // A string that does not fit the pattern fails the test instead of sending a
            // half-built rule.
            assertTrue(m.matches());
            JSONObject o = new JSONObject();
            o.put("scoreLevels", m.group(2).split("\\+"));
            o.put("expType", m.group(1) != null ? "2" : "*".equals(m.group(3)) ? "1" : "0");
            o.put("numOne", m.group(1));
            o.put("opeOne", m.group(1) == null ? null : "<");
            o.put("opeTwo", "*".equals(m.group(3)) ? null : m.group(3));
            o.put("numTwo", m.group(4));
            list.add(o);
        }
        // A null updateRow sends the whole list; edit(p, 1, ...) is used where only row 1 is
        // changed.
        JSONObject args = new JSONObject().fluentPut("lineRatioRules", list).fluentPut("updateRow", updateRow);
        Page c = ratio(p);
        // Cleared first, so lastNotification on the returned page reflects this event only.
        c.notifications().clear();
        c.customEvent("customcontrolap", "change", args.toJSONString());
        return c;
    }

    /** "tip" when the sum tip opened, the message when refused, else "ok". */
    private static String run(Page p, String op, String... rules) {
        edit(p, null, rules);
        // The parent's notices are cleared so that the result reports only this operation.
        p.notifications().clear();
        p.invoke(op);
        Page tip = p.child("pbs_checksumtip");
        // The sum tip takes precedence: it is closed and "tip" is returned even if notices were
        // raised as well.
        if (tip != null) {
            tip.close();
            return "tip";
        }
        return p.notifications().isEmpty() ? "ok" : p.lastNotification();
    }

    private static List<Object> col(Page p, String entry, String field) {
        List<Object> v = new ArrayList<>();
        p.model().getEntryEntity(entry).forEach(o -> v.add(o.get(field)));
        return v;
    }

    private static Page style(Page p, String style) {
        // Turning the flag on and changing the style raises a confirm; answering Yes applies the
        // style to the level rows.
        return p.set("isendeflevelrule", true).set("defaultlevelstyle", style).answer(MessageBoxResult.Yes);
    }

    @Test
    public void listHidesChangeAndDeleteHistory() {
        Page list = Browser.open("pbs_nordisrule_list");
        assertFalse(list.visible("versionchangecomparebtn") || list.visible("tbl_deletehis"));
    }

    @Test
    public void tipsShowSixLinesAndIknowCloses() {
        Page tip = Browser.open("pbs_checksumtip");
        String html = tip.text("description");
        // Counting the split parts minus one gives the number of "<div>" openings: "x<div>a<div>b"
        // splits into 3 parts, which counts 2.
        assertEquals(6, html.split("<div>").length - 1);
        assertTrue(html.contains("B大于50%小于60%"));
        tip.click("iknow");
        assertTrue(tip.isClosed());
    }

    @Test
    public void openSetsFlagsTipsRatioPageAndNumberLock() {
        Page p = Browser.open("pbs_nordisrule");
        assertFalse(p.required("isendeflevelrule") || p.required("defaultlevelstyle"));
        for (String key : new String[]{"isenorgrelindlevel", "isendeflevelrule", "nordisrulesetap"}) {
            assertTrue(p.view().getControlMetadata(key).get("tips").toString().contains("应用参数"));
        }
        assertEquals(1, p.model().getEntryEntity("orgperfentry").size());
        assertEquals("nordisrulesetap", ratio(p).view().getFormShowParameter().getOpenStyle().getTargetKey());
        assertTrue(p.enabled("number"));
        // The number field stays editable until a code rule exists for this entity, and only a
        // form opened after that is checked.
        save(obj("bos_coderule", "bizobject", "pbs_nordisrule"));
        assertFalse(Browser.open("pbs_nordisrule").enabled("number"));
        p.pick("indperflevel").choose(level);
        assertTrue(p.required("isendeflevelrule"));
        p.set("scoresystem", sys);
        // Once the score system is set, the picker no longer offers sys.
        assertFalse(p.pick("scoresystem").pks().contains(sys));
    }

    @Test
    public void levelRebuildsRowsReopensRatioPageAndReplacingAsks() {
        Page p = Browser.open("pbs_nordisrule");
        Page first = ratio(p);
        p.pick("indperflevel").choose(level);
        assertEquals(Arrays.asList("A", "B", "C"), col(p, "levelconvertentry", "scorelevel"));
        assertTrue(first.isClosed());
        assertEquals(3, ((List<?>) editor(ratio(p)).get("allScoreLevels")).size());
        edit(p, null, "A=50", "B=50");
        // With ratio rules entered, clicking the level field opens no picker but a confirm about
        // switching levels; only Yes opens the picker, without the current level.
        assertNull(p.pick("indperflevel"));
        assertTrue(p.confirmText().startsWith("切换个人绩效等级"));
        p.answer(MessageBoxResult.Yes);
        assertFalse(p.view().getPicker().pks().contains(level));
        p.view().getPicker().choose(level2);
        assertEquals(Arrays.asList("X", "Y"), col(p, "levelconvertentry", "scorelevel"));
        // The new levels rebuild the level rows and drop the ratio rules that were written for the
        // old ones.
        assertTrue(p.model().getEntryEntity("ratioruleentry").isEmpty());
    }

    @Test
    public void styleSetsRowsAndCancelRestores() {
        Page p = rule();
        p.set("isendeflevelrule", true);
        assertTrue(p.required("defaultlevelstyle"));
        p.set("defaultlevelstyle", "1");
        assertTrue(p.confirmText().startsWith("切换默认转等级方式"));
        p.answer(MessageBoxResult.Yes);
        // Style "1" uses score segments, with row 0 as the highest: the bottom row has no lower
        // operator and the top row no upper one, so the three rows cover the whole range.
        assertEquals(Arrays.asList("<", "<", null), col(p, "levelconvertentry", "scoreminoperation"));
        assertEquals(Arrays.asList(null, "<=", "<="), col(p, "levelconvertentry", "scoremaxoperation"));
        // Row 2's minimum and the upper bounds are locked; scoreSegmentBoundariesAndOperators
        // shows the upper bounds following the row above.
        assertFalse(p.enabled("minscore", 2) || p.enabled("maxscore") || p.visible("maxrank"));
        assertEquals("得分", p.get("scoretext", 1));
        assertEquals("根据分数段转等级设置", p.text("segmentgradeap"));
        EntryGrid grid = p.view().getControl("levelconvertentry");
        assertEquals("得分区间", grid.getColumnProperty("entryfieldgroupap", "header").toString());
        assertTrue(p.required("scoresystem") && p.visible("minscore"));
        // Cancel keeps the old style and leaves no confirm pending.
        p.set("defaultlevelstyle", "2").answer(MessageBoxResult.Cancel);
        assertEquals("1", p.get("defaultlevelstyle"));
        assertNull(p.confirmText());
        p.set("defaultlevelstyle", "2").answer(MessageBoxResult.Yes);
        // Style "2" uses rank shares: row 0 starts at 0 and row 2 ends at 100, both locked, and
        // the score system is no longer required.
        assertEquals(Arrays.asList(0, null, null), col(p, "levelconvertentry", "minrank"));
        assertEquals(100, p.get("maxrank", 2));
        assertFalse(p.enabled("maxrank", 2) || p.enabled("minrank", 0) || p.visible("minscore") || p.required("scoresystem"));
        assertEquals("排名占比", p.get("ranktext", 0));
    }

    @Test
    public void scoreSegmentBoundariesAndOperators() {
        Page p = style(rule(), "1").set("scoresystem", sys);
        // Row 0's minimum becomes row 1's maximum, so setting it to 100 makes row 1 top out at
        // 100.
        p.set("minscore", 100, 0);
        assertEquals(100, ((Number) p.get("maxscore", 1)).intValue());
        // Each bad minimum for row 1, with part of its notice: 100 is not below row 0's 100, so
        // the descending order breaks; 101 is above the system maximum of 100; -1 is below the
        // system minimum of 0.
        String[][] cases = {{"100", "降序"}, {"101", "小于等于“分制基准最高分"}, {"-1", "大于等于“分制基准最低分"}};
        for (String[] c : cases) {
            // Setting 60 first makes row 2's maximum follow to 60, so clearing it by the bad value
            // can be observed.
            p.set("minscore", 60, 1).set("minscore", Integer.valueOf(c[0]), 1);
            assertTrue(p.lastNotification().contains(c[1]));
            assertNull(p.get("minscore", 1));
            assertNull(p.get("maxscore", 2));
        }
        // 0, the system minimum, is allowed and carries down to row 2's maximum.
        p.set("minscore", 0, 1);
        assertEquals(0, ((Number) p.get("maxscore", 2)).intValue());
        // The operators on a shared bound are complementary, so a score equal to the bound falls
        // into exactly one row: "<=" on one side becomes "<" on the other, and the reverse.
        p.set("scoreminoperation", "<=", 0);
        assertEquals("<", p.get("scoremaxoperation", 1));
        p.set("scoreminoperation", "<", 0);
        assertEquals("<=", p.get("scoremaxoperation", 1));
    }

    @Test
    public void rankingBoundariesAndOperators() {
        Page p = style(rule(), "2");
        // Rank bounds run upward: row 0's maximum becomes row 1's minimum, here 20.
        p.set("maxrank", 20, 0);
        assertEquals(20, p.get("minrank", 1));
        // 0 and 101 fall outside the open range 0..100, so both the value and the minimum derived
        // from it are cleared.
        for (int bad : new int[]{0, 101}) {
            p.set("maxrank", bad, 0);
            assertTrue(p.lastNotification().contains("应大于0小于100"));
            assertNull(p.get("maxrank", 0));
            assertNull(p.get("minrank", 1));
        }
        // Row 1's maximum equal to row 0's (20) breaks the ascending order and leaves row 2
        // without a minimum; 21 is accepted.
        p.set("maxrank", 20, 0).set("maxrank", 20, 1);
        assertTrue(p.lastNotification().contains("升序"));
        assertNull(p.get("minrank", 2));
        p.set("maxrank", 21, 1);
        assertEquals(21, p.get("minrank", 2));
        p.set("scoremaxoperation", "<", 0);
        assertEquals("<=", p.get("scoreminoperation", 1));
    }

    @Test
    public void saveChecksLevelRowsAndClearsThemWhenOff() {
        Page p = rule();
        // With the default-level flag off, no level-conversion rows are stored under the first org
        // entry.
        assertEquals("ok", run(p, "save", OK));
        assertTrue(stored(p).getDynamicObjectCollection("orgperfentry").get(0).getDynamicObjectCollection("levelconvertentry").isEmpty());
        style(p, "1");
        assertEquals(3, col(p, "levelconvertentry", "scorelevel").size());
        assertEquals("请选择“评分分制”。", run(p, "save", OK));
        p.set("scoresystem", sys);
        assertEquals("请填写“最低分”。", run(p, "save", OK));
        // Only rows 0 and 1 need a minimum, because row 2's is locked.
        p.set("minscore", 90, 0).set("minscore", 60, 1);
        assertEquals("ok", run(p, "save", OK));
        style(p, "2");
        assertEquals("请填写最高排名。", run(p, "save", OK));
        // Likewise only rows 0 and 1 need a top rank, because row 2 is fixed at 100.
        p.set("maxrank", 20, 0).set("maxrank", 70, 1);
        assertEquals("ok", run(p, "save", OK));
    }

    @Test
    public void ratioRuleChecksAndSumsPerPairCase() {
        Page p = rule();
        p.invoke("save");
        // Saving with no ratio rules at all is refused.
        assertTrue(p.lastNotification().contains("请按要求"));
        // The cases in each pair differ only in whether the bounds let the shares reach exactly
        // 100. With B = C = 30, "A<40" cannot reach A = 40, so the sum tip opens, while "A<=40"
        // can; with "A*", 50 + 51 already exceeds 100. Fixed shares that miss 100, all intervals,
        // all unlimited, or a missing number give a refusal notice instead.
        String[][] cases = {
            {"tip", "A<40", "B=30", "C=30"}, {"ok", "A<=40", "B=30", "C=30"},
            {"tip", "A>40", "B=30", "C=30"}, {"ok", "A>=40", "B=30", "C=30"},
            {"tip", "A*", "B=50", "C=51"}, {"ok", "A*", "B=50", "C=50"},
            {"tip", "10<A<40", "B=30", "C=30"}, {"ok", "10<A<41", "B=30", "C=30"},
            {"tip", "A+B<60", "A<20", "C=40"}, {"ok", "A+B<=60", "A<=20", "C=40"},
            {"之和需等于100%", "A=30", "B=30", "C=30"},
            {"“区间”", "10<A<20", "10<B<20", "10<C<80"},
            {"“不限制”", "A*", "B*", "C*"},
            {"第2行必填项", "A=50", "B<", "C=50"}};
        for (String[] c : cases) {
            String got = run(p, "save", Arrays.copyOfRange(c, 1, c.length));
            // The assertion message carries the case and the actual result.
            assertTrue(String.join(",", c) + " " + got, got.contains(c[0]));
        }
    }

    @Test
    public void submitAsksForLevelsWithoutRuleAndYesSubmits() {
        Page p = rule();
        assertEquals("ok", run(p, "submit", "A=50", "B=50"));
        // A and B sum to 100, so the checks pass, but C has no rule; submit therefore asks first,
        // and the status stays "A" until Yes is given.
        assertTrue(p.confirmText().contains("等级中【C】还未完全设置"));
        assertEquals("A", p.get("status"));
        p.answer(MessageBoxResult.Yes);
        assertEquals("B", stored(p).getString("status"));
        // After the submit the editor is read-only.
        assertEquals(Boolean.TRUE, editor(ratio(p)).get("readOnly"));
    }

    @Test
    public void saveRefreshesEditorAndRightsDecideEditing() {
        Page p = style(rule(), "2");
        assertEquals(OperationStatus.EDIT, ratioStatus(p));
        p.set("maxrank", 20, 0).set("maxrank", 70, 1);
        assertEquals("ok", run(p, "save", OK));
        Map<String, Object> data = editor(ratio(p));
        assertEquals(3, ((List<?>) data.get("lineRatioRules")).size());
        assertEquals(Boolean.FALSE, data.get("readOnly"));
        // The save leaves the model unchanged and refreshes the editor with the three stored
        // rules.
        assertFalse(p.model().getDataChanged());
        assertEquals("排名占比", p.get("ranktext", 2));
        // Reopening the stored rule for editing gives a view-only ratio page until the second
        // grant; user 2, who has no grants, gets view-only even on a new rule.
        assertEquals(OperationStatus.VIEW, ratioStatus(Browser.open("pbs_nordisrule", OperationStatus.EDIT, pk(p), null)));
        grant("24E05ECYZ6K0", "479581238db736dd");
        assertEquals(OperationStatus.EDIT, ratioStatus(Browser.open("pbs_nordisrule", OperationStatus.EDIT, pk(p), null)));
        Browser.login(2L);
        assertEquals(OperationStatus.VIEW, ratioStatus(Browser.open("pbs_nordisrule")));
    }

    @Test
    public void editorGetsLevelsAndRulesReadOnlyInView() {
        Page p = rule();
        assertEquals("ok", run(p, "save", "A+B<=90", "C=20"));
        Map<String, Object> data = editor(ratio(Browser.open("pbs_nordisrule", OperationStatus.VIEW, pk(p), null)));
        assertEquals(Boolean.TRUE, data.get("readOnly"));
        assertEquals("C", ((List<Map<String, String>>) data.get("allScoreLevels")).get(2).get("title"));
        List<Map<String, Object>> rules = (List<Map<String, Object>>) data.get("lineRatioRules");
        assertEquals(Arrays.asList("A", "B"), rules.get(0).get("scoreLevels"));
        // A number sent as a string comes back as a number, and a missing lower bound comes back
        // as an empty string.
        assertEquals(90, rules.get(0).get("numTwo"));
        assertEquals("", rules.get(1).get("numOne"));
    }

    @Test
    public void editIsValidatedWrittenOrRebuilt() {
        Page p = rule();
        edit(p, null, "A<10", "A+B");
        // scorelevels is stored on each row as a JSON array string.
        assertEquals(Arrays.asList("[\"A\"]", "[\"A\",\"B\"]"), col(p, "ratioruleentry", "scorelevels"));
        // Only row 1 is updated: A<10 together with A+B>15 mixes directions, so the change is
        // refused, row 1 keeps an empty operator, and the editor data still holds two rules.
        Page c = edit(p, 1, "A<10", "A+B>15");
        assertTrue(c.lastNotification().contains("运算符方向需保持一致"));
        assertEquals("", p.model().getEntryEntity("ratioruleentry").get(1).getString("opetwo"));
        assertEquals(2, ((List<?>) editor(c).get("lineRatioRules")).size());
        // Each refused rule set, with part of its notice; after each one the two stored rows
        // remain, so a refused change writes nothing.
        String[][] cases = {{"仅支持两个等级", "A+B+C<10"}, {"跨级", "A+C<10"},
            {"相同组合等级", "A+B<10", "A+B<20"}, {"已被组合使用过", "A+B<10", "B+C<20"},
            {"某一等级再设置", "A<5", "B<5", "A+B<10"}, {"只能支持“默认”", "10<A+B<20"},
            {"公式锁定", "A+B<10", "1<A<5"}, {"同一等级不支持", "A<5", "A<6"},
            {"应大于单独等级", "A<10", "A+B<5"}, {"应大于单独等级", "A+B<5", "A<10"},
            {"最低比例应小于", "5<A<3"}, {"不支持再进行组合", "2<A<3", "A+B<4"}};
        for (String[] k : cases) {
            String msg = edit(p, null, Arrays.copyOfRange(k, 1, k.length)).lastNotification();
            assertTrue(k[0] + " / " + msg, msg != null && msg.contains(k[0]));
            assertEquals(2, p.model().getEntryEntity("ratioruleentry").size());
        }
        // A rule that has only a type and no levels is accepted and rebuilds row 0 with empty
        // scorelevels.
        ratio(p).customEvent("customcontrolap", "change", "{\"lineRatioRules\":[{\"expType\":\"0\"}]}");
        assertNull(p.model().getEntryEntity("ratioruleentry").get(0).get("scorelevels"));
    }
}
