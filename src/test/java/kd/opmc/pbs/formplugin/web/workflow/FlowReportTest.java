/*
 * Tests the process report embedded in the pbs_flowrumonitor dashboard, including its
 * change-handler operation and cross-node link, as well as the cross-node report with task
 * indicators and retry on the task log list. setUp resets Browser and saves one running process
 * with three nodes, three roles, three tasks and three co-tasks, keeping the ids the tests use in
 * fields. The expected rows show the report listing one row per task, per role without a task and
 * per node without a role, in node index order.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.report.events.CellStyleRule;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowReportTest {

    private static final String REPORT = "pbs_flowrumonitorreport";
    /**
     * noNumber is a bos_user saved with only a name; it is used as a handler to check how a user
     * without a number is displayed.
     */
    private long proc, node1, noNumber, t1, t2, t3;

    @Before
    public void setUp() {
        Browser.reset();
        noNumber = save("bos_user", "name", "无编号");
        long obj = save("epa_actevalobj", "billno", "O1", "person", save("hrpi_person", "name", "张三"));
        proc = save("pbs_flowruproc", "number", "P1", "procstatus", "20", "workflowtype", "1", "actevalobj", obj,
                "defproc", save("pbs_flowdefproc", "name", "定义"));
        long node0 = save("pbs_flowrunode", "flowruproc", proc, "name", "自评", "index", 1, "nodestatus", "30");
        // Only node1 is a cross node, so only its task rows carry the "查看交叉节点" link.
        node1 = save("pbs_flowrunode", "flowruproc", proc, "name", "上级评", "index", 2, "nodestatus", "20", "iscrossnode", true);
        save("pbs_flowrunode", "flowruproc", proc, "name", "归档", "index", 3, "nodestatus", "20");
        long r1 = save("pbs_flowrurole", "flowrunode", node0, "name", "员工", "rolestatus", "30", "turnoversort", 1);
        long r2 = save("pbs_flowrurole", "flowrunode", node1, "name", "上级", "rolestatus", "20", "turnoversort", 1, "roleweight", 30);
        save("pbs_flowrurole", "flowrunode", node1, "name", "复核", "rolestatus", "10", "turnoversort", 2, "roleweight", 70);
        // Handlers 1L and 2L are not saved here; the test expects them to display as "管理员
        // (admin)" and "用户二   (user2)".
        t1 = save("pbs_flowrutask", "flowrurole", r1, "handler", 1L, "taskstatus", "30");
        t2 = save("pbs_flowrutask", "flowrurole", r2, "handler", 2L, "taskstatus", "10");
        t3 = save("pbs_flowrutask", "flowrurole", r2, "handler", noNumber, "taskstatus", "20");
        // Co-tasks hang on a host task through hosttask and have no role. t2 gets one co-task in
        // status "20" and one in "40", and t3 gets one in "10".
        save("pbs_flowrutask", "iscotask", true, "hosttask", t2, "handler", 1L, "taskstatus", "20");
        save("pbs_flowrutask", "iscotask", true, "hosttask", t2, "handler", noNumber, "taskstatus", "40");
        save("pbs_flowrutask", "iscotask", true, "hosttask", t3, "handler", noNumber, "taskstatus", "10");
    }

    private Page openReport() {
        return Browser.open("pbs_flowrumonitor", OperationStatus.VIEW, proc, null).child(REPORT);
    }

    @Test
    public void reportShowsNodesRolesAndTasks() {
        Page report = openReport();
        List<Map<String, Object>> rows = report.listRows();
        // There are five rows: one each for tasks t1, t2 and t3, one for the role 复核, which has no
        // task, and one for the node 归档, which has no role. Co-tasks get no rows of their own.
        assertEquals(5, rows.size());
        assertRow(rows.get(0), "自评", "已完成", "员工", "管理员   (admin)", "已处理", "", null);
        // The co-handler column lists t2's co-task in status "20" as name, number and status
        // label; its co-task in status "40" does not appear.
        assertRow(rows.get(1), "上级评", "进行中", "上级", "用户二   (user2)", "待处理", "管理员   (admin-处理中)", "查看交叉节点");
        // A user without a number shows as the name plus one space; in the co-handler column, only
        // the status label goes inside the parentheses.
        assertRow(rows.get(2), "上级评", "进行中", "上级", "无编号 ", "处理中", "无编号   (待处理)", "查看交叉节点");
        // A role without a task shows "-" for handler and status, and has no operation link even
        // though it is on the cross node.
        assertRow(rows.get(3), "上级评", "进行中", "复核", "-", "-", null, null);
        assertRow(rows.get(4), "归档", "进行中", null, "-", "-", null, null);

        FormView view = report.view();
        // Row 2 has the same node and role as row 1, so the node and role cells merge while the
        // task cells stay separate.
        assertTrue(view.isMerged(2, "nodename") && view.isMerged(2, "nodestatus") && view.isMerged(2, "roletype"));
        assertFalse(view.isMerged(2, "taskhandler") || view.isMerged(2, "updatestatustime"));
        assertTrue(view.isMerged(3, "nodestatus"));
        assertFalse(view.isMerged(3, "rolestatus"));
        // Row 4 has the same status text as row 3 but belongs to another node, so merging follows
        // the node, not equal text.
        assertFalse("same status, other node", view.isMerged(4, "nodestatus"));

        List<CellStyleRule> rules = view.getCellStyleRules();
        assertEquals(14, rules.size());
        CellStyleRule waiting = rules.stream().filter(r -> "taskstatus = '10'".equals(r.getCondition())).findFirst().get();
        assertEquals("taskstatus", waiting.getFieldKey());
        assertEquals("#FF991C", waiting.getForeColor());
    }

    private static void assertRow(Map<String, Object> row, Object... values) {
        String[] keys = {"nodename", "nodestatus", "roletype", "taskhandler", "taskstatus", "taskcohandler", "operation"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], row.get(keys[i]));
        }
    }

    @Test
    public void changeHandlerPausesAndSetsTheChosenUser() {
        Page dashboard = Browser.open("pbs_flowrumonitor", OperationStatus.VIEW, proc, null);
        Page report = dashboard.child(REPORT);
        report.selectReportRows(1).click("changehandler");
        // The process is paused to "30" as soon as the operation starts, before any user is
        // picked.
        assertEquals("30", load("pbs_flowruproc", proc).getString("procstatus"));
        report.view().getPicker().choose(noNumber);
        assertEquals(noNumber, load("pbs_flowrutask", t2).getLong("handler_id"));
        Page refreshed = dashboard.child(REPORT);
        // The dashboard's report child is a new view afterwards, which shows the report was
        // reopened with the new handler.
        assertFalse(refreshed.view() == report.view());
        assertEquals("无编号 ", refreshed.listRows().get(1).get("taskhandler"));
    }

    @Test
    public void changeHandlerRefusals() {
        Page report = openReport();
        report.click("changehandler");
        assertEquals("请选择要变更的处理人。", report.lastNotification());
        report.selectReportRows(1, 2).click("changehandler");
        assertEquals("不支持批量调整处理人。", report.lastNotification());
        String onlyOpen = "仅支持“待处理”和“处理中”的任务，进行“调整处理人”操作。";
        // t1 is finished ("30") and row 3 has no task; both give the same message.
        report.selectReportRows(0).click("changehandler");
        assertEquals("finished task", onlyOpen, report.lastNotification());
        report.selectReportRows(3).click("changehandler");
        assertEquals("row without task", onlyOpen, report.lastNotification());
        DynamicObject p = load("pbs_flowruproc", proc);
        p.set("procstatus", "40");
        new HRBaseServiceHelper("pbs_flowruproc").save(p);
        report.selectReportRows(1).click("changehandler");
        // With the process in status "40", the operation is refused, no picker opens and the
        // status is not switched to paused.
        assertEquals("请先处理流程挂起异常，再进行“调整处理人”操作。", report.lastNotification());
        assertNull(report.view().getPicker());
        assertEquals("40", load("pbs_flowruproc", proc).getString("procstatus"));
    }

    @Test
    public void operationLinkOpensTheCrossNode() {
        Page report = openReport();
        // Row 0 is on a non-cross node, so its link opens nothing; row 1's link opens the node
        // monitor for node1.
        report.clickLink("operation", 0);
        assertNull(report.child("pbs_flowrunodemonitor"));
        report.clickLink("operation", 1);
        Page node = report.child("pbs_flowrunodemonitor");
        assertEquals(node1, node.view().getFormShowParameter().getCustomParam("NODE_RU_ID"));
    }

    @Test
    public void crossNodeReportShowsRolesTasksAndIndicators() {
        long ind1 = save("epa_objindicator", "indicator", 11L, "indctrname", "销售额");
        long ind2 = save("epa_objindicator", "indicator", 12L, "indctrname", "回款率");
        save("pbs_flowrutaskind", "flowrutask", t2, "indicator", ind1);
        save("pbs_flowrutaskind", "flowrutask", t2, "indicator", ind2);
        Page node = Browser.open("pbs_flowrunodemonitor", OperationStatus.VIEW, null,
                Collections.singletonMap("NODE_RU_ID", (Object) node1));
        List<Map<String, Object>> rows = node.child("pbs_crossnodemonitor").listRows();
        assertEquals(3, rows.size());
        // Role names carry their roleweight as a percentage. A task's indicators are numbered and
        // joined by newlines in save order, and a task without indicators shows "-".
        assertNodeRow(rows.get(0), "上级  (30%)", "进行中", 1, "用户二   (user2)", "待处理", "1、销售额\n2、回款率");
        assertNodeRow(rows.get(1), "上级  (30%)", "进行中", 1, "无编号 ", "处理中", "-");
        // 复核, with rolestatus "10", reads "未开始"; since it has no task, its handler shows "-" and
        // its status and indicators are null.
        assertNodeRow(rows.get(2), "复核  (70%)", "未开始", 2, "-", null, null);
    }

    private static void assertNodeRow(Map<String, Object> row, Object... values) {
        String[] keys = {"deproletype", "deprolestatus", "depturnoversort", "deptaskhandler", "deptaskstatus", "indicatorinfo"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], row.get(keys[i]));
        }
    }

    @Test
    public void retryResubmitsOpenTasksAndCountsEachLog() {
        // log1 belongs to the open task t2, log2 belongs to the finished task t1 with two earlier
        // retries, and log3 belongs to t3 and is left unselected.
        long log1 = save("pbs_flowrutaskproclog", "flowrutask", t2, "consumestatus", "30");
        long log2 = save("pbs_flowrutaskproclog", "flowrutask", t1, "retrycount", 2);
        long log3 = save("pbs_flowrutaskproclog", "flowrutask", t3);
        Page list = Browser.open("pbs_flowrutaskproclog_list");
        list.selectListRows(log1, log2).clickItem("retry");
        DynamicObject l1 = load("pbs_flowrutaskproclog", log1);
        // Each selected log's retrycount rises by one, here from 0 to 1, and log1's consumestatus
        // becomes "20".
        assertEquals(1, l1.getInt("retrycount"));
        assertEquals("20", l1.getString("consumestatus"));
        assertEquals(1, list.invoke("refresh").listRows().get(0).get("retrycount"));
        // Retry moves t2 from "10" to "30".
        assertEquals("30", load("pbs_flowrutask", t2).getString("taskstatus"));
        DynamicObject l2 = load("pbs_flowrutaskproclog", log2);
        // log2's count still rises from 2 to 3 although t1 is finished, and its consumestatus ends
        // as "30".
        assertEquals("finished task skipped", 3, l2.getInt("retrycount"));
        assertEquals("30", l2.getString("consumestatus"));
        // The unselected log3 and its task t3 keep their values.
        assertEquals("10", load("pbs_flowrutaskproclog", log3).getString("consumestatus"));
        assertEquals("20", load("pbs_flowrutask", t3).getString("taskstatus"));
    }

    private static DynamicObject load(String entity, long pk) {
        return new HRBaseServiceHelper(entity).loadSingle(pk);
    }

    /**
     * kv alternates field name and value, and an odd count throws on the last kv[i + 1]. The value
     * returned by save is cast to Number and returned as the new id.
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
