/*
 * Tests for the member and label sub pages that the team edit form opens inside itself, run
 * through the Browser/Page client and checked against rows read back with HRBaseServiceHelper.
 * setUp stores one org with three employees tied to it (E01..E03) and a fourth (E04) with no tie
 * to that org. newTeam opens a new team form led by E01 and returns its member page, savedTeam
 * also saves it, and open reloads a stored team in a given status. The team field always holds the
 * form opened last, so each test reaches the label page and calls save or close through it after
 * newTeam or open.
 */
package kd.opmc.pbs.formplugin.web.pot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.Picker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The team's member and label pages, opened inside the team form. */
public class PotSubPageTest {
    /**
     * Stored member and label rows are read through these helpers, so the tests check what reached
     * storage as well as what the grid shows.
     */
    private static final HRBaseServiceHelper MEMBERS = new HRBaseServiceHelper("pbs_potmember");
    private static final HRBaseServiceHelper LABELS = new HRBaseServiceHelper("pbs_potlabel");
    private long org;
    private final long[] emp = new long[4];
    /**
     * Replaced by every newTeam and open call, so team.invoke and team.child act on the most
     * recently opened team form.
     */
    private Page team;

    /**
     * kv alternates field name and value; an odd length throws at kv[i + 1], and a non-String key
     * fails the cast. The returned primary key is cast to Long.
     */
    private static long save(String entity, Object... kv) {
        HRBaseServiceHelper h = new HRBaseServiceHelper(entity);
        DynamicObject o = h.generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return (Long) h.save(o);
    }

    /** Org 研发部 with employees E01..E03; E04 works elsewhere. */
    @Before
    public void setUp() {
        Browser.reset();
        org = save("bos_adminorg", "name", "研发部");
        // One employment relation, with type and status both 1010, is shared by all four
        // employees.
        long rel = save("hrpi_empentrel", "laborreltype", 1010L, "laborrelstatus", 1010L);
        for (int i = 0; i < 4; i++) {
            // Person numbers come from i + 1, giving E01 through E04.
            long person = save("hrpi_person", "number", "E0" + (i + 1), "name", "员工" + (i + 1));
            emp[i] = save("hrpi_depemp", "person", person, "hrpi_empentrel", rel);
            // The i < 3 guard leaves E04 with no org relation row, and E04 is the one employee the
            // addmember picker is expected to offer.
            if (i < 3) {
                save("hrpi_empposorgrel", "person", person, "depemp", emp[i], "adminorg", org);
            }
        }
    }

    /** A new team led by E01 on the org: the member page the init task filled. */
    private Page newTeam() {
        team = Browser.open("pbs_projectorgteam_edit");
        // With E01 as leader and the org as reforg, the member page comes back already holding
        // E01, E01.E02 and E01.E03, as the first test asserts.
        team.set("name", "平台组").set("isrootnode", true).set("effectdate", new Date()).set("teamleader", emp[0]).set("reforg", org);
        return team.child("pbs_potmembersubpage");
    }

    private long savedTeam() {
        newTeam();
        team.invoke("save");
        // The team's primary key is read from the data entity after the save.
        return (Long) team.model().getDataEntity().getPkValue();
    }

    /**
     * The stored team reopens in the given status, and the requested sub page of that new form is
     * returned.
     */
    private Page open(String subPage, long pot, OperationStatus status) {
        team = Browser.open("pbs_projectorgteam_edit", status, pot, null);
        return team.child(subPage);
    }

    private static long id(Page p, String field, int row) {
        // A null field value here throws a NullPointerException instead of returning 0.
        return ((DynamicObject) p.get(field, row)).getLong("id");
    }

    private static List<String> longNumbers(Page p) {
        List<String> result = new ArrayList<>();
        // Collects the dotted long numbers in row order, for example E01.E02 for E02 under E01.
        p.model().getEntryEntity("entryentity").forEach(r -> result.add(r.getString("longnumber")));
        return result;
    }

    private static Picker pick(Page p, String item) {
        // The picker is read from the view after the click; tests expect null when the click is
        // refused.
        p.clickItem(item);
        return p.view().getPicker();
    }

    private static DynamicObject stored(Page mp, int row) {
        // Each member's primary key sits on the cmember field, so this loads the stored row behind
        // a grid row.
        return MEMBERS.loadSingle(id(mp, "cmember", row));
    }

    @Test
    public void openFillsMembersFromTheInitTaskThenFromTheStoredTeam() {
        Page mp = newTeam();
        assertEquals(Arrays.asList("E01", "E01.E02", "E01.E03"), longNumbers(mp));
        // Row 0 (E01, the leader) expects role 1020 and row 2 expects role 1030.
        assertEquals(1020L, id(mp, "teamrole", 0));
        assertEquals(1030L, id(mp, "teamrole", 2));
        assertEquals(id(mp, "cmember", 0), id(mp, "parent", 1));
        // Members are already stored before the team is saved, flagged isedit true.
        assertTrue(stored(mp, 1).getBoolean("isedit"));
        long pot = savedTeam();
        // The query sorts by longnumber, so index 2 is E01.E03; its stored parent is cleared to
        // check that the view relinks it to row 0.
        DynamicObject orphan = MEMBERS.query("id", new QFilter[]{new QFilter("pot", "=", pot)}, "longnumber")[2];
        orphan.set("parent", null);
        MEMBERS.save(orphan);
        Page view = open("pbs_potmembersubpage", pot, OperationStatus.VIEW);
        assertEquals(id(view, "cmember", 0), id(view, "parent", 2));
        assertEquals(Arrays.asList("E01", "E01.E02", "E01.E03"), longNumbers(view));
        assertEquals(pot, stored(view, 2).getLong("pot_id"));
        // After the team save the stored rows no longer carry isedit, and view mode disables the
        // grid and hides the toolbar.
        assertFalse(stored(view, 2).getBoolean("isedit"));
        assertFalse(view.enabled("entryentity"));
        assertFalse(view.visible("advcontoolbarap"));
    }

    @Test
    public void addMemberThenSetParentRoleAndLabelOfSelectedRows() {
        Page mp = newTeam();
        Picker k = pick(mp, "addmember");
        // E01..E03 are already members, so only E04 is offered.
        assertEquals(Arrays.asList((Object) emp[3]), k.pks());
        k.choose(emp[3]);
        assertEquals("E01.E04", mp.get("longnumber", 3));
        assertEquals(id(mp, "cmember", 0), id(mp, "parent", 3));
        k = pick(mp.selectRows("entryentity", 2), "setparent");
        // The setparent picker leaves out the selected row's own member.
        assertFalse(k.pks().contains(id(mp, "cmember", 2)));
        k.choose(id(mp, "cmember", 1));
        assertEquals("E01.E02.E03", mp.get("longnumber", 2));
        assertEquals("员工2", mp.text("parent", 2));
        // Taking on E03 as a subordinate changes E02's role to 1040.
        assertEquals(1040L, id(mp, "teamrole", 1));
        k = pick(mp.selectRows("entryentity", 3), "setteamrole");
        // The role picker offers only 1030 and 1040.
        assertEquals(Arrays.asList((Object) 1030L, 1040L), k.pks());
        k.choose(1040L);
        assertEquals(1040L, id(mp, "teamrole", 3));
        Page lp = team.child("pbs_potlabelsubpage");
        lp.invoke("newentry").set("name", "骨干", 0);
        long label = id(lp, "label", 0);
        pick(mp.selectRows("entryentity", 1, 3), "setlabel").choose(label);
        // grouplabel holds several labels, so the id is read through the fbasedataid path.
        assertEquals(label, mp.model().getEntryRowEntity("entryentity", 3).getLong("grouplabel.fbasedataid.id"));
    }

    @Test
    public void roleAndParentNeedRowsSpareTheLeaderAndKeepAGroupLeaderWithSubordinates() {
        Page mp = newTeam();
        // With no row selected the picker is null and a notification explains why.
        assertNull(pick(mp, "setteamrole"));
        assertEquals("请先选择成员", mp.lastNotification());
        assertNull(pick(mp.selectRows("entryentity", 0), "setparent"));
        assertEquals("团队负责人不能修改。", mp.lastNotification());
        pick(mp.selectRows("entryentity", 2), "setparent").choose(id(mp, "cmember", 1));
        // E02 now has E03 under it, so the role change is refused and its role stays 1040.
        assertNull(pick(mp.selectRows("entryentity", 1), "setteamrole"));
        assertEquals("该成员在团队中还有下属，不能变更团队角色", mp.lastNotification());
        assertEquals(1040L, id(mp, "teamrole", 1));
    }

    @Test
    public void deleteEntryRefusesLeaderMovesSubordinatesThenSaveDisablesAndCloseDrops() {
        Page mp = newTeam();
        // The leader row cannot be deleted.
        mp.selectRows("entryentity", 0).invoke("deleteentry");
        assertEquals("团队负责人不能删除，请重新选择。", mp.lastNotification());
        pick(mp.selectRows("entryentity", 2), "setparent").choose(id(mp, "cmember", 1));
        long draft = id(mp, "cmember", 1);
        // Deleting E02 moves its subordinate E03 back under the leader (E01.E03), and the unsaved
        // draft row is removed from storage at once.
        mp.selectRows("entryentity", 1).invoke("deleteentry");
        assertEquals(Arrays.asList("E01", "E01.E03"), longNumbers(mp));
        assertEquals(id(mp, "cmember", 0), id(mp, "parent", 1));
        assertNull(MEMBERS.loadSingle(draft));
        team.invoke("save");
        long pot = (Long) team.model().getDataEntity().getPkValue();
        assertFalse(stored(mp, 1).getBoolean("isedit"));
        mp = open("pbs_potmembersubpage", pot, OperationStatus.EDIT);
        long kept = id(mp, "cmember", 1);
        mp.selectRows("entryentity", 1).invoke("deleteentry");
        // In edit mode a stored member stays enabled ("1") until the team is saved, then becomes
        // "0".
        assertEquals("1", MEMBERS.loadSingle(kept).getString("enable"));
        team.invoke("save");
        assertEquals("0", MEMBERS.loadSingle(kept).getString("enable"));
        mp = open("pbs_potmembersubpage", pot, OperationStatus.EDIT);
        pick(mp, "addmember").choose(emp[1]);
        long added = id(mp, "cmember", 1);
        // Closing without saving removes the draft added in this session.
        team.invoke("close");
        assertNull(MEMBERS.loadSingle(added));
        mp = open("pbs_potmembersubpage", savedTeam(), OperationStatus.EDIT);
        long a = id(mp, "cmember", 1);
        long b = id(mp, "cmember", 2);
        // Row 2 is deleted before row 1 so that row 1's index still points at the intended member.
        mp.selectRows("entryentity", 2).invoke("deleteentry");
        mp.selectRows("entryentity", 1).invoke("deleteentry");
        team.invoke("save");
        assertEquals("00", MEMBERS.loadSingle(a).getString("enable") + MEMBERS.loadSingle(b).getString("enable"));
    }

    @Test
    public void batchSavePromotesANewParentToGroupLeader() {
        long pot = savedTeam();
        Page list = Browser.open("pbs_potmemberlist");
        // With one team stored, longnumber order gives E01, E01.E02 and E01.E03 at indexes 0 to 2.
        DynamicObject[] members = MEMBERS.query("id", null, "longnumber");
        list.selectListRows(members[1].getPkValue(), members[2].getPkValue()).clickItem("modify");
        Page batch = list.child("pbs_memberupdate_modify");
        Page mp = batch.child("pbs_potmembersubpage");
        // In the batch page row 1 is expected to be E03, and it is given E02 as parent.
        pick(mp.selectRows("entryentity", 1), "setparent").choose(members[1].getPkValue());
        batch.invoke("save");
        assertEquals("E01.E02.E03", MEMBERS.loadSingle(members[2].getPkValue()).getString("longnumber"));
        // The batch save also stores E02 as role 1040 and keeps the member on the same team.
        assertEquals(1040L, MEMBERS.loadSingle(members[1].getPkValue()).getLong("teamrole_id"));
        assertEquals(pot, MEMBERS.loadSingle(members[1].getPkValue()).getLong("pot_id"));
    }

    @Test
    public void updateTeamLeaderPutsTheOldLeaderUnderTheNewOne() {
        long pot = savedTeam();
        Page mp = open("pbs_potmembersubpage", pot, OperationStatus.EDIT);
        pick(mp.selectRows("entryentity", 2), "setparent").choose(id(mp, "cmember", 1));
        team.invoke("save");
        mp = open("pbs_potmembersubpage", pot, OperationStatus.EDIT);
        // The team is reopened after saving E03 under E02, then the leader changes from E01 to
        // E02.
        team.set("teamleader", emp[1]);
        team.invoke("save");
        // Rows keep their order while the long numbers are rebuilt: E01 moves under E02, and E03
        // stays directly under E02.
        assertEquals(Arrays.asList("E02.E01", "E02.E03", "E02"), longNumbers(mp));
        // The roles swap: the old leader E01 takes 1030 and the new leader E02 takes 1020.
        assertEquals(1030L, stored(mp, 0).getLong("teamrole_id"));
        assertEquals(1020L, stored(mp, 2).getLong("teamrole_id"));
        assertEquals(id(mp, "cmember", 2), stored(mp, 0).getLong("parent_id"));
        assertEquals(id(mp, "cmember", 2), stored(mp, 1).getLong("parent_id"));
        mp = open("pbs_potmembersubpage", savedTeam(), OperationStatus.EDIT);
        // E03's parent is cleared before the leader change.
        mp.set("parent", null, 2);
        team.set("teamleader", emp[1]).invoke("save");
        mp.set("parent", id(mp, "cmember", 2), 0);
        // The result E02.E03.E01 shows that the parentless E03 was placed under the new leader
        // E02.
        assertEquals("E02.E03.E01", mp.get("longnumber", 0));
    }

    @Test
    public void labelsSaveOnEditTakeTheNextIndexUpTo99AndOpenReadOnlyInView() {
        Page mp = newTeam();
        Page lp = team.child("pbs_potlabelsubpage");
        lp.invoke("newentry").set("name", "骨干", 0).invoke("newentry");
        // A second new label row gets index 1.
        assertEquals(1, lp.get("index", 1));
        lp.set("index", 99, 1).invoke("newentry");
        // After a row at 99, the next new row still gets 99.
        assertEquals(99, lp.get("index", 2));
        // Setting a label's name stores it right away, before the team is saved.
        assertEquals("骨干", LABELS.loadSingle(id(lp, "label", 0)).getString("name"));
        lp.set("name", "新人", 1).set("name", "专家", 2);
        Picker k = pick(mp.selectRows("entryentity", 1), "setlabel");
        // The setlabel picker already offers the label named in this session.
        assertTrue(k.pks().contains(id(lp, "label", 2)));
        k.choose(id(lp, "label", 0));
        team.invoke("save");
        long pot = (Long) team.model().getDataEntity().getPkValue();
        Page view = open("pbs_potlabelsubpage", pot, OperationStatus.VIEW);
        assertEquals(3, view.model().getEntryRowCount("entryentity"));
        assertEquals("专家", view.get("name", 2));
        assertFalse(view.enabled("entryentity"));
        assertFalse(view.visible("advcontoolbarap"));
        lp = open("pbs_potlabelsubpage", pot, OperationStatus.EDIT);
        long label = id(lp, "label", 0);
        lp.selectRows("entryentity", 0).invoke("deleteentry").answer(MessageBoxResult.Yes);
        team.invoke("save");
        assertNull(LABELS.loadSingle(label));
        // After the delete is confirmed and saved, the label row is gone and the member that
        // carried it (row 1) has no labels left.
        assertTrue(MEMBERS.query("id", null, "longnumber")[1].getDynamicObjectCollection("grouplabel").isEmpty());
        lp = open("pbs_potlabelsubpage", pot, OperationStatus.EDIT);
        // The loop adds 98 rows to the two already there, 100 in all; the next newentry is refused
        // and the count stays at 100.
        for (int i = 2; i < 100; i++) {
            lp.invoke("newentry");
        }
        lp.invoke("newentry");
        assertEquals("标签数量应小于100。", lp.lastNotification());
        assertEquals(100, lp.model().getEntryRowCount("entryentity"));
    }

    @Test
    public void deleteAsksDisableRefusedWhileUsedEnableAndPageReleaseDropsDrafts() {
        Page mp = newTeam();
        Page lp = team.child("pbs_potlabelsubpage");
        lp.invoke("newentry").set("name", "骨干", 0).invoke("newentry").set("name", "新人", 1);
        long used = id(lp, "label", 0);
        long free = id(lp, "label", 1);
        pick(mp.selectRows("entryentity", 1), "setlabel").choose(used);
        lp.invoke("disablelabel");
        // With no selection, disabling only notifies.
        assertEquals("请选择要执行的数据。", lp.lastNotification());
        lp.selectRows("entryentity", 0).invoke("disablelabel");
        // Label 0 is on a member, so disabling it is refused and it stays "1".
        assertEquals("若要禁用标签，请先将标签从成员身上移除。", lp.lastNotification());
        assertEquals("1", LABELS.loadSingle(used).getString("enable"));
        lp.selectRows("entryentity", 1).invoke("disablelabel");
        assertEquals("0", LABELS.loadSingle(free).getString("enable"));
        // No new row is selected here, so row 1's earlier selection is what gets enabled again.
        lp.invoke("enablelabel");
        assertEquals("1", LABELS.loadSingle(free).getString("enable"));
        lp.selectRows("entryentity", 0).invoke("deleteentry");
        // A label in use gets a different delete prompt from an unused one; Cancel keeps it.
        assertEquals("已经打上标签的成员也将同步删除标签信息，确定要删除吗？", lp.confirmText());
        lp.answer(MessageBoxResult.Cancel).selectRows("entryentity", 1).invoke("deleteentry");
        assertEquals("删除记录后将无法恢复，确认删除？", lp.confirmText());
        lp.answer(MessageBoxResult.Yes);
        assertEquals(1, lp.model().getEntryRowCount("entryentity"));
        assertNull(LABELS.loadSingle(free));
        team.invoke("close");
        // Closing the team removes the label created as a draft in this session.
        assertNull(LABELS.loadSingle(used));
    }
}
