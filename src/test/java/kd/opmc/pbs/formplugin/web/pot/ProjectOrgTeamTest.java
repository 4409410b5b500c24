/*
 * Tests for the team list and the team edit form: list navigation and tree refresh, the updatepot
 * checks on selection, sealing and locks, header labels, defaults of a new team, filling from the
 * reference org, confirming a leader change, saving and the parent and leader pickers. setUp
 * stores two orgs, employees with different employment relations and main-charge flags, a team
 * tree R > C > G, and a sealed team D with a child H under R. members stores member rows for a
 * team, and stored, id and tree read back results for the assertions. Each test starts its own
 * list or form from the Browser client.
 */
package kd.opmc.pbs.formplugin.web.pot;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjectOrgTeamTest {
    private static final String TEAM = "pbs_projectorgteam";
    /**
     * Primary keys saved in setUp: two orgs, three employees and four of the five teams.
     */
    private long org1, org2, e1, e2, e3, root, child, sealed, sealedChild;

    @Before
    public void setUp() {
        Browser.reset();
        // The stored disable date is one hour past midnight, but the form is expected to show
        // day(5000), so the time part is dropped.
        org1 = save("bos_adminorg", "name", "研发部", "bsed", day(-1000), "disabledate", new Date(day(5000).getTime() + 3600_000L));
        org2 = save("bos_adminorg", "name", "市场部", "bsed", day(-10));
        // Three employment relations with different type and status pairs; the leader picker later
        // offers only e1 and e2.
        long in = save("hrpi_empentrel", "laborreltype", 1010L, "laborrelstatus", 1020L);
        long outType = save("hrpi_empentrel", "laborreltype", 1030L, "laborrelstatus", 1010L);
        long outStatus = save("hrpi_empentrel", "laborreltype", 1010L, "laborrelstatus", 1030L);
        e1 = emp("张三", "img/zs.png", org1, in, false);
        // e2 is main charge in org1 and e3 in org2, and those are the leaders expected after
        // choosing each org as reforg.
        e2 = emp("李四", null, org1, in, true);
        e3 = emp("王五", null, org2, outStatus, true);
        emp("赵六", null, org2, outType, false);
        // Long numbers are joined with "!", and a root is stored with parent 0.
        root = team("R", "根团队", 0L, "1", "2");
        child = team("R!C", "子团队", root, "1", "2");
        team("R!C!G", "孙团队", child, "1", "2");
        // The sealed team is stored disabled with status "3", but its child stays enabled.
        sealed = team("R!D", "封存团队", root, "0", "3");
        sealedChild = team("R!D!H", "封存下级", sealed, "1", "2");
    }

    private static long save(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject o = helper.generateEmptyDynamicObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return (Long) helper.save(o);
    }

    /**
     * Returns local midnight shifted by offset days, so dates compare equal to the form's
     * date-only values.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    /**
     * Stores a person, an employee on the org and the org relation with the main-charge flag, and
     * returns the employee's id.
     */
    private static long emp(String name, String img, long org, long entrel, boolean mainCharge) {
        long person = save("hrpi_person", "name", name, "headsculpture", img);
        long emp = save("hrpi_depemp", "name", name, "person", person, "adminorg", org, "hrpi_empentrel", entrel);
        save("hrpi_empposorgrel", "adminorg", org, "depemp", emp, "person", person, "ismaincharge", mainCharge);
        return emp;
    }

    private long team(String longNumber, String name, long parent, String enable, String status) {
        // The number is the last character of the long number, for example "G" for R!C!G, and
        // isrootnode is true only when parent is 0.
        return save(TEAM, "number", longNumber.substring(longNumber.length() - 1), "name", name, "longnumber", longNumber,
                "parent", parent, "isrootnode", parent == 0L, "reforg", org1, "adminorg", org1, "teamleader", e1,
                "teammanager", e2, "effectdate", day(-1), "enable", enable, "teamstatus", status);
    }

    /** The team's leader m1 (e1) with m2 (e2) under it, and a disabled and a draft member. */
    private void members(long pot) {
        long m1 = save("pbs_potmember", "pot", pot, "depemp", e1, "person", person(e1), "teamrole", 1020L,
                "number", "A", "longnumber", "A", "effectdate", day(-1));
        save("pbs_potmember", "pot", pot, "depemp", e2, "person", person(e2), "teamrole", 1030L, "parent", m1,
                "number", "B", "longnumber", "A.B", "effectdate", day(-1));
        save("pbs_potmember", "pot", pot, "depemp", e3, "teamrole", 1030L, "parent", m1, "enable", "0");
        save("pbs_potmember", "pot", pot, "depemp", e3, "teamrole", 1030L, "parent", m1, "isedit", true);
    }

    private static long person(long emp) {
        return new HRBaseServiceHelper("hrpi_depemp").loadSingle(emp).getLong("person.id");
    }

    private static long id(Object o) {
        // A null value maps to 0, so an empty field fails an assertEquals instead of throwing.
        return o == null ? 0L : ((DynamicObject) o).getLong("id");
    }

    private static DynamicObject stored(long pk) {
        return new HRBaseServiceHelper(TEAM).loadSingle(pk);
    }

    /**
     * Renders a node's text followed by its children in brackets, for example 全部[根团队[子团队[孙团队]]]; a
     * node without children renders as its text alone.
     */
    private static String tree(TreeNode node) {
        StringBuilder s = new StringBuilder(node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            node.getChildren().forEach(c -> j.add(tree(c)));
            s.append(j);
        }
        return s.toString();
    }

    private Page editByUpdatepot(Page list, long pk) {
        // Exactly one row is selected, since updatepot refuses more than one.
        list.selectListRows(pk).invoke("updatepot");
        return list.child("pbs_projectorgteam_edit");
    }

    private Page newTeam(Page list) {
        list.invoke("new");
        // Setting reforg last fills the new team's members from org1.
        return list.child(TEAM).set("name", "新团队").set("isrootnode", true).set("effectdate", day(0)).set("reforg", org1);
    }

    @Test
    public void nameLinkOpensTeamAndRefreshRebuildsEnabledTree() {
        Page list = Browser.open("pbs_projectorgteam_list");
        list.clickLink("name", child);
        Page edit = list.child("pbs_projectorgteam_edit");
        // The name link opens the team read-only, with the team name as the title.
        assertEquals(OperationStatus.VIEW, edit.view().getStatus());
        assertEquals("子团队", edit.title());
        list.clickItem("tblrefresh");
        // The sealed branch is absent from the refreshed tree.
        assertEquals("全部[根团队[子团队[孙团队]]]", tree(list.view().getTreeModel().getRoot()));
    }

    @Test
    public void updatepotChecksSelectionSealAndLock() {
        Page list = Browser.open("pbs_projectorgteam_list");
        list.selectListRows(root, child).invoke("updatepot");
        assertEquals("暂不支持批量变更。", list.lastNotification());
        list.selectListRows(sealed).invoke("updatepot");
        assertEquals("团队已封存。", list.lastNotification());
        // A refused updatepot opens no edit form.
        assertNull(list.child("pbs_projectorgteam_edit"));
        assertEquals(OperationStatus.EDIT, editByUpdatepot(list, child).view().getStatus());
        // child is still selected, and user 1's open edit form holds the lock, so user 2 is
        // refused.
        Browser.login(2L);
        list.invoke("updatepot");
        assertEquals("数据已被用户1锁定，请稍后再试。", list.lastNotification());
    }

    @Test
    public void headerShowsTeamAndFollowsLeader() {
        members(child);
        Page p = Browser.open("pbs_projectorgteam_edit", OperationStatus.VIEW, child, null);
        assertEquals("子团队", p.text("potnamelab"));
        assertEquals("研发部", p.text("adminorglab"));
        assertEquals("根团队", p.text("parentlab"));
        assertEquals("2", p.text("membercountlab"));
        assertEquals("张三", p.text("teamleaderlab"));
        // The leader image is a URL ending in the stored path img/zs.png.
        assertTrue(p.text("teamleaderimg").matches("http.*/img/zs\\.png"));
        assertEquals("李四", p.text("teammanagerlab"));
        p.set("teamleader", e2);
        assertEquals("李四", p.text("teamleaderlab"));
        // A root team shows a placeholder where the parent name would be.
        assertEquals("无", Browser.open("pbs_projectorgteam_edit", OperationStatus.VIEW, root, null).text("parentlab"));
    }

    @Test
    public void newTeamCaptionRootNodeAndStatus() {
        Page p = Browser.open(TEAM);
        assertEquals("新设团队", p.title());
        assertTrue(p.required("parent"));
        p.set("parent", root).set("isrootnode", true);
        // Setting isrootnode clears the parent and makes it neither enabled nor required.
        assertFalse(p.enabled("parent") || p.required("parent"));
        assertNull(p.get("parent"));
        p.set("isrootnode", false);
        assertTrue(p.enabled("parent") && p.required("parent"));
        p.set("effectdate", day(3));
        // The status follows the dates: effect date in the future gives "1", today gives "2", and
        // disabled with a past date gives "3".
        assertEquals("1", p.get("teamstatus"));
        p.set("effectdate", day(0));
        assertEquals("2", p.get("teamstatus"));
        p.set("enable", "0").set("effectdate", day(-1));
        assertEquals("3", p.get("teamstatus"));
    }

    @Test
    public void firstRefOrgFillsLeaderBoundsAndMembersReplacingAsksNoRestores() {
        Page p = Browser.open(TEAM).set("effectdate", day(0)).set("reforg", org1);
        // Choosing the first reforg copies it to adminorg, makes the main-charge employee e2
        // leader, takes the effect date minimum from bsed and adds the org's two employees as
        // members.
        assertEquals(org1, id(p.get("adminorg")));
        assertEquals(e2, id(p.get("teamleader")));
        assertEquals(day(-1000), ((DateEdit) p.view().getControl("effectdate")).getMinDate());
        assertEquals(day(5000), p.get("reforgdisabledate"));
        assertEquals(2, p.child("pbs_potmembersubpage").model().getEntryRowCount("entryentity"));
        p.set("reforg", org2);
        assertEquals("参照组织团队变化会清空当前成员信息，是否继续？", p.confirmText());
        p.answer(MessageBoxResult.No);
        // Answering No restores the org1 values that the prompt would have replaced.
        assertEquals(org1, id(p.get("reforg")));
        assertEquals(org1, id(p.get("adminorg")));
        assertEquals(e2, id(p.get("teamleader")));
        assertEquals("1", p.set("effectdate", day(3)).get("teamstatus"));
    }

    @Test
    public void replacedRefOrgYesTakesNewOrgsLeaderAndMembers() {
        Page p = Browser.open(TEAM).set("effectdate", day(0)).set("reforg", org1).set("reforg", org2);
        p.answer(MessageBoxResult.Yes);
        assertEquals(org2, id(p.get("adminorg")));
        // With Yes the form takes org2's values: its main-charge employee e3 becomes leader and
        // the minimum date becomes day(-10).
        assertEquals(e3, id(p.get("teamleader")));
        assertEquals(day(-10), ((DateEdit) p.view().getControl("effectdate")).getMinDate());
        Page members = p.child("pbs_potmembersubpage");
        assertEquals(2, members.model().getEntryRowCount("entryentity"));
        assertEquals(e3, id(members.get("depemp", 0)));
        // Row 0 follows the leader, so setting e1 as leader puts e1 on row 0.
        assertEquals(e1, id(p.set("teamleader", e1).child("pbs_potmembersubpage").get("depemp", 0)));
    }

    @Test
    public void leaderChangeInEditGuardsMemberTabYesSaves() {
        members(child);
        Page p = editByUpdatepot(Browser.open("pbs_projectorgteam_list"), child);
        Tab tab = p.view().getControl("tabap");
        // Changing the leader and back to the stored one asks nothing when the member tab is
        // opened.
        p.set("teamleader", e2).set("teamleader", e1).selectTab("tabap", "tabpageap1");
        assertNull(p.confirmText());
        p.set("teamleader", e2).selectTab("tabap", "tabpageap1");
        assertEquals("变更团队负责人将重构团队汇报关系，是否保存此变更？", p.confirmText());
        // Until answered, the form stays on the first tab.
        assertEquals("tabpageap", tab.getCurrentTab());
        p.answer(MessageBoxResult.Yes);
        assertEquals("tabpageap1", tab.getCurrentTab());
        // Yes saves the team, and the stored member with role 1020 becomes e2.
        assertEquals(e2, stored(child).getLong("teamleader.id"));
        DynamicObject leader = new HRBaseServiceHelper("pbs_potmember").queryOne("", new QFilter[]{
                new QFilter("pot", "=", child).and(new QFilter("teamrole", "=", 1020L))});
        assertEquals(e2, leader.getLong("depemp.id"));
    }

    @Test
    public void saveNewTeamStoresMembersNotifiesParentAndCloses() {
        Page list = Browser.open("pbs_projectorgteam_list");
        Page p = newTeam(list);
        p.invoke("save");
        // Saving a new team closes it and notifies the list.
        assertTrue(p.isClosed());
        assertEquals("保存成功", list.lastNotification());
        DynamicObject team = new HRBaseServiceHelper(TEAM).queryOne("", new QFilter[]{new QFilter("name", "=", "新团队")});
        assertEquals(e2, team.getLong("teamleader.id"));
        // Two members are stored and none is left as a draft.
        assertEquals(2, new HRBaseServiceHelper("pbs_potmember").count(new QFilter[]{new QFilter("pot", "=", team.getPkValue())
                .and(new QFilter("isedit", "=", false))}));
    }

    @Test
    public void memberErrorsOffTheLeaderRowCancelSave() {
        Page p = newTeam(Browser.open("pbs_projectorgteam_list"));
        // Clearing the role on a row other than the leader's blocks the save, the form stays open
        // and no team is stored.
        p.child("pbs_potmembersubpage").set("teamrole", null, 1);
        p.invoke("save");
        assertFalse(p.isClosed());
        assertEquals("请填写“团队角色”。", p.lastNotification());
        assertEquals(0, new HRBaseServiceHelper(TEAM).count(new QFilter[]{new QFilter("name", "=", "新团队")}));
    }

    @Test
    public void editSaveReloadsAndReleasesLockCloseTidiesSealedModifyRefused() {
        Page list = Browser.open("pbs_projectorgteam_list");
        Page p = editByUpdatepot(list, child).set("name", "改名团队");
        p.invoke("save");
        // After saving, the form returns to view mode.
        assertEquals(OperationStatus.VIEW, p.view().getStatus());
        assertEquals("改名团队", stored(child).getString("name"));
        Browser.login(2L);
        p = editByUpdatepot(list, child);
        // User 2 gets an edit form, so the save released user 1's lock.
        assertEquals(OperationStatus.EDIT, p.view().getStatus());
        assertNotNull(p.child("pbs_potlabelsubpage"));
        p.invoke("close");
        // Closing the form also closes both sub pages, and the lock is released again for user 1.
        assertNull(p.child("pbs_potlabelsubpage"));
        assertNull(p.child("pbs_potmembersubpage"));
        Browser.login(1L);
        assertEquals(OperationStatus.EDIT, editByUpdatepot(list, child).view().getStatus());
        Page s = Browser.open("pbs_projectorgteam_edit", OperationStatus.VIEW, sealed, null);
        s.invoke("modify");
        // modify on a sealed team is refused and the form stays read-only.
        assertEquals("团队已封存。", s.lastNotification());
        assertEquals(OperationStatus.VIEW, s.view().getStatus());
        p = Browser.open("pbs_projectorgteam_edit", OperationStatus.VIEW, child, null).invoke("modify");
        // modify from view mode also puts the label sub page into edit mode.
        assertEquals(OperationStatus.EDIT, p.child("pbs_potlabelsubpage").view().getStatus());
    }

    @Test
    public void pickersExcludeOwnSubtreeAndFilterLaborRelation() {
        Page p = Browser.open("pbs_projectorgteam_edit", OperationStatus.EDIT, child, null);
        // child's own subtree (itself and G) is left out of the parent picker, leaving root,
        // sealed and sealedChild.
        assertEquals(new HashSet<>(Arrays.asList(root, sealed, sealedChild)), new HashSet<>(p.pick("parent").pks()));
        assertEquals(Arrays.asList(e1, e2), p.pick("teamleader").pks());
        // A new form offers all five stored teams as parent.
        assertEquals(5, Browser.open(TEAM).pick("parent").pks().size());
        Page list = Browser.open("pbs_projectorgteam_list");
        newTeam(list).invoke("save");
        long made = (Long) new HRBaseServiceHelper(TEAM).queryOne("", new QFilter[]{new QFilter("name", "=", "新团队")}).getPkValue();
        newTeam(list).set("name", "下级").set("isrootnode", false).set("parent", made).invoke("save");
        // Seven teams exist after the two saves; editing made leaves out made and its child 下级,
        // which leaves 5.
        assertEquals(5, Browser.open("pbs_projectorgteam_edit", OperationStatus.EDIT, made, null).pick("parent").pks().size());
    }
}
