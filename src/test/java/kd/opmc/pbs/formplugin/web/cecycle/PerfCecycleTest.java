/*
 * Drives the performance-cycle scheme pages through the Browser/Page test client and checks both
 * the pages and the stored records. Schemes and their instances are written and read directly with
 * HRBaseServiceHelper. The add form is reached through the list's "new" operation and the detail
 * form through the list's name link, so the list's refresh, closing and locking can be seen from
 * the parent page. Most expected dates are computed from the first of the current month or from
 * today, and are compared as Date values at local midnight.
 */
package kd.opmc.pbs.formplugin.web.cecycle;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

public class PerfCecycleTest {
    private static final HRBaseServiceHelper CYCLES = new HRBaseServiceHelper("pbs_perfcecycle");
    private static final HRBaseServiceHelper INS = new HRBaseServiceHelper("pbs_cecycleins");
    /**
     * First day of the current month; stored() uses it as every scheme's first start, and most
     * expected instance dates are offsets of it.
     */
    private final LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);

    @Before
    public void setUp() {
        // JUnit runs this before each test; the list tests read row 0 and expect to see only
        // records made in the same test.
        Browser.reset();
    }

    /**
     * Midnight in the JVM's default zone is the form the page values are compared in:
     * d(2024-01-15) is 2024-01-15 00:00 local time, so a value that carries a time of day would
     * not be equal.
     */
    private static Date d(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Page list() {
        return Browser.open("pbs_perfcecycle_list");
    }

    /** The add form as the list's "new" opens it. */
    private static Page add() {
        return list().invoke("new").child("pbs_perfcecycle");
    }

    /** A monthly scheme from the first of this month; its instances made as after the add form's save. */
    private long stored(String name, String enable, boolean makeIns, LocalDate created) {
        DynamicObject c = CYCLES.generateEmptyDynamicObject();
        c.set("name", name);
        c.set("cyclelen", "1");
        c.set("fstarttime", d(thisMonth));
        c.set("enable", enable);
        // createtime only affects ordering: the list test stores one scheme dated a year earlier
        // and expects it in the first row.
        c.set("createtime", d(created));
        long id = (Long) CYCLES.save(c);
        if (makeIns) {
            // Instances are made from the reloaded record; with thisMonth as first start the
            // detail test expects two of them, and the list test expects the one covering this
            // month to be running.
            PerfCecycleApplicationService.getInstance().makeCecycleIns(CYCLES.loadSingle(id));
        }
        return id;
    }

    private static DynamicObject[] ins(long cycleId) {
        // Sorted by start ascending, so index 0 is the earliest instance; the detail, save and
        // enable tests index into this order.
        return INS.query("", new QFilter[]{new QFilter("cecycle", "=", cycleId)}, "insstarttime asc");
    }

    private static Page detail(Page list, long id) {
        // Returns whatever child the click opened, which is null when no detail page opened; the
        // lock test relies on that.
        return list.clickLink("name", id).child("pbs_perfcecycle_detail");
    }

    @Test
    public void newSchemeIsDraftTitledAndClean() {
        Page p = add();
        assertEquals("A", p.get("status"));
        assertEquals("创建新周期方案", p.title());
        assertFalse(p.model().getDataChanged());
    }

    @Test
    public void cycleLengthFillsDefaultFirstDate() {
        Page p = add().set("cyclelen", "1");
        assertEquals(d(thisMonth.plusMonths(1)), p.get("fstarttime"));
        // Start of the current quarter plus three months: in August (8 - 1) % 3 = 1, so Aug 1
        // minus one month is Jul 1 and the expected date is Oct 1.
        LocalDate quarter = thisMonth.minusMonths((thisMonth.getMonthValue() - 1) % 3).plusMonths(3);
        assertEquals(d(quarter), p.set("cyclelen", "2").get("fstarttime"));
        // The custom length "0" and an empty length both fall back to tomorrow.
        assertEquals(d(LocalDate.now().plusDays(1)), p.set("cyclelen", "0").get("fstarttime"));
        assertEquals(d(LocalDate.now().plusDays(1)), p.set("cyclelen", null).get("fstarttime"));
    }

    @Test
    public void saveMakesInstancesRefreshesListAndCloses() {
        Page list = list();
        Page p = list.invoke("new").child("pbs_perfcecycle");
        p.set("name", "月度").set("cyclelen", "1").invoke("save");
        assertTrue(p.isClosed());
        long id = (Long) p.model().getDataEntity().getPkValue();
        assertEquals("C", CYCLES.loadSingle(id).getString("status"));
        DynamicObject[] made = ins(id);
        assertEquals(1, made.length);
        // One instance covering the whole next month: with thisMonth 2024-05-01 it runs from
        // 2024-06-01 to 2024-06-30, in state "1".
        assertEquals(d(thisMonth.plusMonths(1)), made[0].getDate("insstarttime"));
        assertEquals(d(thisMonth.plusMonths(2).minusDays(1)), made[0].getDate("insendtime"));
        assertEquals("1", made[0].getString("state"));
        // The list was opened before the save and must show the new row without being reopened.
        assertEquals("月度", list.listRows().get(0).get("name"));
    }

    @Test
    public void customPanelAndRequiredFollowCycleLength() {
        Page p = add();
        // On a new scheme the custom-length panel is hidden and the end date cannot be edited.
        assertFalse(p.visible("customlenap"));
        assertFalse(p.enabled("fendtime"));
        p.set("cyclelen", "0");
        assertTrue(p.visible("customlenap"));
        assertTrue(p.required("customlen"));
        assertFalse(p.set("cyclelen", "4").visible("customlenap"));
        assertFalse(p.required("customlen"));
        // The same show and require rule has to hold when a stored custom scheme is opened for
        // viewing, not only when the field changes.
        DynamicObject c = CYCLES.loadSingle(stored("x", "1", false, thisMonth));
        c.set("cyclelen", "0");
        CYCLES.save(c);
        Page det = Browser.open("pbs_perfcecycle_detail", OperationStatus.VIEW, c.getPkValue(), null);
        assertTrue(det.visible("customlenap"));
        assertTrue(det.required("customlen"));
    }

    @Test
    public void endDateOfMonthlyAndCustomLengthsClearedWithoutStart() {
        Page p = add().set("cyclelen", "1").set("fstarttime", d(LocalDate.of(2024, 1, 15)));
        // The monthly end date is one month later less a day: a start of 2024-01-15 gives
        // 2024-02-14.
        assertEquals(d(LocalDate.of(2024, 2, 14)), p.get("fendtime"));
        p.set("cyclelen", "0").set("fstarttime", d(LocalDate.of(2024, 1, 1))).set("customlentype", "1");
        // A custom length whose number is not yet set leaves the end date empty.
        assertNull(p.get("fendtime"));
        // Unit "1" counts days, so 10 days from 2024-01-01 end on 2024-01-10; unit "2" counts
        // months, so the same 10 end on 2024-10-31.
        assertEquals(d(LocalDate.of(2024, 1, 10)), p.set("customlen", 10).get("fendtime"));
        assertEquals(d(LocalDate.of(2024, 10, 31)), p.set("customlentype", "2").get("fendtime"));
        assertNull(p.set("fstarttime", null).get("fendtime"));
    }

    @Test
    public void nextVisibleDaysLongerThanCycleCleared() {
        Page p = add().set("cyclelen", "1").set("nextavl", 28);
        assertEquals(28, p.get("nextavl"));
        assertTrue(p.notifications().isEmpty());
        // A monthly cycle accepts a lead of 28 days but not 29; the refused value is cleared and a
        // notice is shown.
        p.set("nextavl", 29);
        assertNull(p.get("nextavl"));
        assertEquals("下个周期提前可见天数不能长于周期长度", p.lastNotification());
        p.set("cyclelen", "0").set("customlentype", "1").set("customlen", 5).set("nextavl", 5);
        assertEquals(5, p.get("nextavl"));
        // Shrinking the custom length below a lead that is already set clears the lead as well.
        p.set("customlen", 4);
        assertNull(p.get("nextavl"));
    }

    @Test
    public void customSaveNeedsUnitAndLength() {
        Page p = add().set("name", "n").set("cyclelen", "0").set("customlen", 10).invoke("save");
        assertEquals("请选择“自定义周期长度单位”。", p.lastNotification());
        // No scheme record may exist after the refused save.
        assertEquals(0, CYCLES.query("", null).length);
        p.set("customlentype", "1").set("customlen", 0).invoke("save");
        assertEquals("请填写“自定义周期长度”。", p.lastNotification());
        // A zero length is cleared and the form stays open.
        assertNull(p.get("customlen"));
        assertFalse(p.isClosed());
        p.set("customlen", 10).invoke("save");
        assertTrue(p.isClosed());
        assertEquals("C", CYCLES.loadSingle(p.model().getDataEntity().getPkValue()).getString("status"));
    }

    @Test
    public void detailTitledAndListsInstances() {
        long id = stored("月度方案", "1", true, thisMonth);
        Page det = detail(list(), id);
        assertEquals("月度方案", det.title());
        assertEquals(2, det.model().getEntryRowCount("entryentity"));
        assertEquals(ins(id)[1].getPkValue(), det.model().getEntryRowEntity("entryentity", 1).get("inscycle_id"));
    }

    @Test
    public void detailSaveRefusedBeforeRunningEndElseRemakesWaiting() {
        long id = stored("m", "1", true, thisMonth);
        Page det = detail(list(), id);
        // Last day of this month; the confirm text names this date, and a new first start on this
        // day is refused.
        LocalDate end = thisMonth.plusMonths(1).minusDays(1);
        det.set("cyclelen", "2").set("fstarttime", d(end)).invoke("save");
        assertEquals("新方案的首个周期开始时间必须晚于" + end + "，否则无法按照新方案生成新周期", det.confirmText());
        // The refused save leaves the stored length at "1".
        assertEquals("1", CYCLES.loadSingle(id).getString("cyclelen"));
        det.view().setStatus(OperationStatus.EDIT);
        assertEquals("请填写“首个周期开始时间”。", det.set("fstarttime", null).invoke("save").lastNotification());
        // The day after the end is accepted; two instances remain, and the second is remade
        // quarterly, so with thisMonth 2024-05-01 it ends on 2024-08-31.
        det.set("fstarttime", d(end.plusDays(1))).invoke("save");
        assertEquals("C", CYCLES.loadSingle(id).getString("status"));
        // A successful save puts the detail back into view status.
        assertEquals(OperationStatus.VIEW, det.view().getStatus());
        DynamicObject[] all = ins(id);
        assertEquals(2, all.length);
        assertEquals(d(thisMonth.plusMonths(4).minusDays(1)), all[1].getDate("insendtime"));
        assertEquals(2, det.model().getEntryRowCount("entryentity"));
    }

    @Test
    public void enableMakesWaitingInstances() {
        // Stored disabled and without instances; its status is then set to C directly on the
        // record.
        long id = stored("m", "0", false, thisMonth);
        DynamicObject c = CYCLES.loadSingle(id);
        c.set("status", "C");
        CYCLES.save(c);
        Page det = detail(list(), id);
        assertEquals(0, det.model().getEntryRowCount("entryentity"));
        det.invoke("enable");
        assertEquals("C", CYCLES.loadSingle(id).getString("status"));
        DynamicObject[] all = ins(id);
        assertEquals(2, all.length);
        // After enabling, the earlier instance is in state "2" and the next one in state "1", the
        // state that a freshly saved scheme's only instance also gets.
        assertEquals("2", all[0].getString("state"));
        assertEquals("1", all[1].getString("state"));
        assertEquals(2, det.model().getEntryRowCount("entryentity"));
    }

    @Test
    public void closingDetailRefreshesListAndReturnsId() {
        long id = stored("old", "1", false, thisMonth);
        Page list = list();
        Page det = detail(list, id);
        // The record is renamed behind the open page, so only a refresh when the page closes can
        // bring "new" into the list.
        DynamicObject c = CYCLES.loadSingle(id);
        c.set("name", "new");
        CYCLES.save(c);
        det.close();
        assertTrue(det.isClosed());
        // Closing hands the scheme id back as return data.
        assertEquals(id, det.view().getReturnData());
        assertEquals("new", list.listRows().get(0).get("name"));
    }

    @Test
    public void listOldestFirstWithRunningInstance() {
        long newer = stored("newer", "1", true, thisMonth);
        // Dated a year earlier, so it is listed first although it was stored second.
        long older = stored("older", "1", false, thisMonth.minusYears(1));
        List<Map<String, Object>> rows = list().listRows();
        assertEquals(older, rows.get(0).get("id"));
        assertNull(rows.get(0).get("currentstartend"));
        assertEquals(newer, rows.get(1).get("id"));
        // The range of the running instance, joined by a full-width tilde: with thisMonth
        // 2024-05-01 it reads 2024-05-01～2024-05-31, while a scheme without instances shows null.
        assertEquals(thisMonth + "～" + thisMonth.plusMonths(1).minusDays(1), rows.get(1).get("currentstartend"));
    }

    @Test
    public void nameLinkLocksAndOpensDetailReleasedOnClose() {
        long id = stored("m", "1", false, thisMonth);
        Page det = detail(list(), id);
        assertEquals(OperationStatus.VIEW, det.view().getStatus());
        // A second user who clicks the same scheme gets no page and a lock notice that names user
        // 1.
        Browser.login(2L);
        Page other = list();
        assertNull(detail(other, id));
        assertEquals("数据已被用户1锁定，请稍后再试。", other.lastNotification());
        // Switches back to user 1 so that the close is done by the user who opened the detail;
        // after that, user 2 can open it.
        Browser.login(1L);
        det.close();
        Browser.login(2L);
        assertNotNull(detail(other, id));
    }
}
