/*
 * Tests the execution-process monitor screens end to end: the pbs_flowrumonitorlist list with its
 * filters and its pause and restart operations, the pbs_flowrumonitor dashboard and the
 * pbs_flowrunodemonitor node page. Before each test, setUp calls Browser.reset and then saves a
 * new set of activities, definitions, people, evaluation objects and three processes, keeping the
 * ids the tests need in fields. Pages are driven through Browser and Page, and results are checked
 * on screen and by reloading pbs_flowruproc records with load.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowMonitorTest {

    private static final String LIST = "pbs_flowrumonitorlist";
    /**
     * running (P1, status "20", type "1", non-matrix) and paused (P2, status "30", type "2",
     * matrix) are the two processes the list is expected to show.
     */
    private long act1, def1, def2, obj1, node1, node2, running, paused;

    @Before
    public void setUp() {
        Browser.reset();
        act1 = save("pbs_activity", "name", "目标制定活动");
        long act2 = save("pbs_activity", "name", "评分活动");
        def1 = save("pbs_flowdefproc", "name", "定义一");
        def2 = save("pbs_flowdefproc", "name", "定义二");
        save("pbs_workflow", "defproc", def1, "name", "年度流程");
        long person = save("hrpi_person", "name", "张三", "headsculpture", "img/zs.png");
        obj1 = save("epa_actevalobj", "billno", "OBJ-1", "person", person);
        long obj2 = save("epa_actevalobj", "billno", "OBJ-2", "person", save("hrpi_person", "name", "李四"));
        long rel = save("hrpi_empposorgrel", "company", save("bos_adminorg", "name", "总公司"),
                "adminorg", save("bos_adminorg", "name", "研发中心"));
        running = proc("P1", "20", "1", def1, act1, obj1, false);
        paused = proc("P2", "30", "2", def2, act2, obj2, true);
        // P3 matches running's definition, activity and object but has status "10"; it is never
        // looked up by id and is only expected to stay out of the list.
        proc("P3", "10", "1", def1, act1, obj1, false);
        // Two nodes of running: index 1 is done ("30") and index 2 is active ("20"). Their
        // weights, 40 and 60, reappear in the dashboard's node entries in index order.
        node1 = save("pbs_flowrunode", "flowruproc", running, "name", "自评", "index", 1, "nodeweight", 40, "nodestatus", "30");
        node2 = save("pbs_flowrunode", "flowruproc", running, "name", "上级评", "index", 2, "nodeweight", 60, "nodestatus", "20");
        // These fields are set after the nodes are saved because currentnode needs node2's id. The
        // dashboard reads its current node, company and department from them.
        update(running, "currentnode", node2, "person", person, "empposrel", rel, "refobjtype", "20");
    }

    @Test
    public void listHidesNotActiveAndFiltersTargetFormulate() {
        Page list = openList(null);
        // The expected order is running then paused, with P3 left out.
        assertEquals(Arrays.asList(running, paused), ids(list));
        List<Map<String, Object>> columns = list.view().<kd.bos.list.BillList>getControl("billlistap").getListFieldsControlColumns();
        // Only the sequence and number columns may be fixed.
        assertEquals(Arrays.asList("fseq", "number"), columns.stream().filter(c -> Boolean.TRUE.equals(c.get("fixed")))
                .map(c -> c.get("listFieldKey")).collect(Collectors.toList()));
        // The status filter offers "20" through "60" in that order, and no "10".
        assertEquals(Arrays.asList("20", "30", "40", "50", "60"), list.view().getCompareTypes("procstatus").stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));

        // P4 differs from running only by workflow type "2", and P5 only by activity 999. So the
        // targetformulate filter must keep only type "1" processes of the given activity id, and
        // P3 still stays hidden by its status.
        proc("P4", "20", "2", def1, act1, obj1, false);
        proc("P5", "20", "1", def1, 999L, obj1, false);
        Map<String, Object> params = new HashMap<>();
        params.put("flowType", "targetformulate");
        params.put("activityid", act1);
        assertEquals(Arrays.asList(running), ids(openList(params)));
    }

    @Test
    public void rowsShowObjectActivityAndProcessNames() {
        // 777 names no saved evaluation object, and noPerson's object has no person; both
        // processes must be dropped from the list.
        long orphan = proc("P6", "20", "1", def1, act1, 777L, false);
        long noPerson = proc("P7", "20", "1", def1, act1, save("epa_actevalobj", "billno", "OBJ-3"), false);
        Page list = openList(null);
        assertFalse(ids(list).contains(orphan));
        assertFalse(ids(list).contains(noPerson));
        Map<String, Object> row = list.listRows().get(0);
        assertEquals("张三", row.get("acteavobjname"));
        assertEquals("OBJ-1", row.get("acteavobjbillno"));
        assertEquals("目标制定活动", row.get("activityname"));
        // The process name joins the object's person name with the name of the pbs_workflow whose
        // defproc is def1. For paused, whose def2 has no workflow, row 1 falls back to the
        // definition name "定义二" after the person name.
        assertEquals("张三年度流程", row.get("procname"));
        assertEquals("-", row.get("moobjname"));
        assertEquals("上级评", row.get("currentnode.name"));
        row = list.listRows().get(1);
        assertEquals("李四定义二", row.get("procname"));
        // The non-matrix row shows "-" in moobjname, while the matrix row shows an empty string.
        assertEquals("", row.get("moobjname"));
        // paused has no currentnode, so its node column shows "-".
        assertEquals("-", row.get("currentnode.name"));
    }

    @Test
    public void pauseAsksTheReasonAndPausesTheProcess() {
        Page list = openList(null);
        // Row 0 is running, and the pause dialog opens as a child of the list.
        list.selectListRows(running).clickItem("pause");
        Page dialog = list.child("pbs_pauseflow");
        dialog.set("pausetype", "2").set("describe", "人员调岗").click("btnok");
        // OK closes the dialog, writes status "30" with the chosen pausetype and describe onto the
        // process, and updates the list label to "已暂停".
        assertTrue(dialog.isClosed());
        DynamicObject proc = load(running);
        assertEquals("30", proc.getString("procstatus"));
        assertEquals("2", proc.getString("pausetype"));
        assertEquals("人员调岗", proc.getString("describe"));
        assertEquals("已暂停", list.listRows().get(0).get("procstatus"));
    }

    @Test
    public void pauseRefusedForANotRunningProcessAndCancelledByClosing() {
        Page list = openList(null);
        // paused is already at "30", so only a notification appears and no dialog opens.
        list.selectListRows(paused).clickItem("pause");
        assertEquals("仅“执行中”的流程支持“暂停”操作。", list.lastNotification());
        assertNull(list.child("pbs_pauseflow"));

        list.selectListRows(running).clickItem("pause");
        // Closing the dialog without OK must leave the process at "20", even though describe was
        // typed.
        list.child("pbs_pauseflow").set("describe", "x").close();
        assertEquals("20", load(running).getString("procstatus"));
    }

    @Test
    public void restartRunsAgainAndRefreshes() {
        Page list = openList(null);
        // Restart moves paused from "30" back to "20", and row 1 shows "执行中" without a manual
        // refresh.
        list.selectListRows(paused).clickItem("restart");
        assertEquals("20", load(paused).getString("procstatus"));
        assertEquals("执行中", list.listRows().get(1).get("procstatus"));
    }

    @Test
    public void withoutParentOperationsAreRefusedAndConfirmCloses() {
        // The list is opened straight from Browser instead of being shown from the portal as
        // openList does, so it has no parent page. Operations are then refused and the process
        // stays at "30".
        Page list = Browser.open(LIST);
        list.selectListRows(paused).clickItem("restart");
        assertEquals("30", load(paused).getString("procstatus"));
        assertEquals("执行过程管理页面已更新，请关闭页面再重新打开。", list.confirmText());
        // Cancel leaves the list open; only refresh followed by Yes closes it.
        list.answer(MessageBoxResult.Cancel);
        assertFalse(list.isClosed());
        list.clickItem("refresh").answer(MessageBoxResult.Yes);
        assertTrue(list.isClosed());
    }

    @Test
    public void dashboardShowsTheProcess() {
        Page p = Browser.open("pbs_flowrumonitor", OperationStatus.EDIT, running, null);
        assertEquals("张三年度流程", p.get("name"));
        assertEquals("张三", p.text("objname"));
        assertEquals("OBJ-1", p.text("objnumber"));
        // Only the end of the text is checked, so any prefix before the stored path passes.
        assertTrue(p.text("headsculpture").endsWith("img/zs.png"));
        assertEquals("总公司", p.text("companylabel"));
        assertEquals("研发中心", p.text("adminorglabel"));
        // running's empposrel has no position, so both the position label and its icon are hidden.
        assertFalse(p.visible("positionlabel") || p.visible("positionicon"));
        assertEquals("指标制定", p.text("moflowtype"));
        assertEquals("矩阵", p.text("moobjtype"));
        assertFalse(p.visible("moobjname"));
        assertEquals("目标制定活动", p.text("activityname"));
        assertEquals("上级评", p.text("curnodename"));
        // Status "20" is drawn with foreground "#276FF5".
        assertEquals("#276FF5", p.view().getControlMetadata("procstatus").get("fc"));
        assertEquals(2, p.model().getEntryRowCount("nodestateentryentity"));
        assertEquals(node1, ((DynamicObject) p.get("flowrunode", 0)).getPkValue());
        // texttail holds a dashed connector on each node row except the last, which gets null;
        // rows follow node index, so row 0 is node1.
        assertEquals("- - - - - -", p.get("texttail", 0));
        assertNull(p.get("texttail", 1));
        assertEquals(60, p.get("nodeweight", 1));
        // The embedded report receives the process id as PROC_RU_ID.
        assertEquals(running, p.child("pbs_flowrumonitorreport").view().getFormShowParameter().getCustomParam("PROC_RU_ID"));
        // After a field is edited, closing still closes the page without any prompt being
        // answered.
        p.set("describe", "changed").close();
        assertTrue(p.isClosed());
    }

    @Test
    public void dashboardOfMatrixProcessWithUnknownStatus() {
        // "99" matches no status the dashboard styles, so the procstatus control gets no metadata.
        update(paused, "procstatus", "99");
        Map<String, Object> params = new HashMap<>();
        params.put("id", paused);
        // Here the process id comes only through the custom param "id", with no primary key, in
        // VIEW status.
        Page p = Browser.open("pbs_flowrumonitor", OperationStatus.VIEW, null, params);
        assertEquals("李四定义二", p.get("name"));
        assertEquals("矩阵", p.text("moobjname"));
        assertEquals("非矩阵", p.text("moobjtype"));
        assertEquals("-", p.text("curnodename"));
        // paused has no empposrel, so the company label and icon are hidden.
        assertFalse(p.visible("companylabel") || p.visible("companyicon"));
        assertNull(p.view().getControlMetadata("procstatus"));
        assertEquals(0, p.model().getEntryRowCount("nodestateentryentity"));
    }

    @Test
    public void nodeMonitorEmbedsTheCrossNodeReport() {
        Map<String, Object> params = new HashMap<>();
        // The node page gets the node only through NODE_RU_ID and passes it on unchanged to the
        // embedded pbs_crossnodemonitor.
        params.put("NODE_RU_ID", node2);
        Page p = Browser.open("pbs_flowrunodemonitor", OperationStatus.VIEW, null, params);
        assertEquals(node2, p.child("pbs_crossnodemonitor").view().getFormShowParameter().getCustomParam("NODE_RU_ID"));
        assertEquals("上级评", p.get("name"));
    }

    /**
     * Shows the list from the portal page so that it opens as the portal's child. When params are
     * given, they become the list's custom params, such as flowType and activityid.
     */
    private static Page openList(Map<String, Object> params) {
        Page home = Browser.open("bos_portal");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        home.view().showForm(parameter);
        return home.child(LIST);
    }

    /**
     * Returns the ids of the list rows in display order, for comparing with expected id lists.
     */
    private static List<Object> ids(Page list) {
        return list.listRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    private static long proc(String number, String status, String type, long def, long act, long obj, boolean matrix) {
        return save("pbs_flowruproc", "number", number, "procstatus", status, "workflowtype", type, "defproc", def,
                "activity", act, "actevalobj", obj, "ismatrixproc", matrix);
    }

    private static DynamicObject load(long proc) {
        return new HRBaseServiceHelper("pbs_flowruproc").loadSingle(proc);
    }

    /**
     * Loads the process, applies the key/value pairs in order and saves it back; fields that are
     * not named keep their stored values.
     */
    private static void update(long proc, Object... kv) {
        DynamicObject o = load(proc);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        new HRBaseServiceHelper("pbs_flowruproc").save(o);
    }

    /**
     * kv alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException on
     * the last kv[i + 1], and a non-String key throws ClassCastException. The value returned by
     * save is cast to Number and returned as the new record's id.
     */
    private static long save(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject o = helper.generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ((Number) helper.save(o)).longValue();
    }
}
