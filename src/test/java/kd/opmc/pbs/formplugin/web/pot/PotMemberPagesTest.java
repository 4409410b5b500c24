/*
 * Tests the team-member list, the single and batch member change pages, and the add-members page,
 * all opened from the list through the Browser/Page client. setUp stores a team tree with A as
 * root, B and a disabled C under A, and D under B. It also stores members with fixed role keys and
 * one label each for A and B; every record is written straight through HRBaseServiceHelper. The
 * add page opens one team page per chosen team as a child view, each holding a member sub page.
 * teamPage finds these pages among all FormView pages by parent view, form id and team id.
 */
package kd.opmc.pbs.formplugin.web.pot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.pot.enums.PotFlexPanelEnum;

public class PotMemberPagesTest {

    /**
     * Team-role keys stored as teamrole on members; the change form offers only MEMBER and
     * GROUP_LEADER, and choosing a member as another member's parent makes it GROUP_LEADER.
     */
    private static final long LEADER = 1020L, MEMBER = 1030L, GROUP_LEADER = 1040L;
    /**
     * Shared counter for member and employee numbers; it is static and not reset in setUp, so
     * numbers stay unique across the tests of a run.
     */
    private static int seq;
    private long teamA, teamB, leaderA, m1, m2, mB, labelA, labelB;

    @Before
    public void setUp() {
        Browser.reset();
        teamA = team("A", null, "1");
        teamB = team("B", teamA, "1");
        team("C", teamA, "0");
        long teamD = team("D", teamB, "1");
        leaderA = member(teamA, LEADER, null, "1", false);
        m1 = member(teamA, MEMBER, leaderA, "1", false);
        m2 = member(teamA, MEMBER, leaderA, "1", false);
        // A fourth member of A with isedit true; the list of A never shows it.
        member(teamA, MEMBER, leaderA, "1", true);
        mB = member(teamB, MEMBER, null, "1", false);
        // Member of D, which the list of A does not show even with lower teams included.
        member(teamD, MEMBER, null, "1", false);
        labelA = label(teamA);
        labelB = label(teamB);
    }

    @Test
    public void treeOfEnabledTeamsListsMembersOfTheNode() {
        Page list = Browser.open("pbs_potmemberlist");
        assertEquals(Arrays.asList("A"), texts(list.view().getTreeModel().getRoot().getChildren()));
        // C is disabled, so A shows only B.
        assertEquals(Arrays.asList("B"), texts(list.view().getTreeModel().getRoot().getTreeNode(id(teamA)).getChildren()));
        list.clickTreeNode(id(teamA));
        assertEquals(Arrays.asList(leaderA, m1, m2), shownIds(list));
        list.set("iscontainlower", true);
        // Including lower teams adds B's member but not D's.
        assertEquals(Arrays.asList(leaderA, m1, m2, mB), shownIds(list));
        team("E", null, "1");
        list.clickItem("tblrefresh");
        assertEquals(Arrays.asList("A", "E"), texts(list.view().getTreeModel().getRoot().getChildren()));
    }

    @Test
    public void modifyAddAndForbidFromTheList() {
        Page list = nodeA();
        list.selectListRows(m1).clickItem("modify");
        assertEquals(OperationStatus.EDIT, list.child("pbs_potmember").view().getStatus());
        list.selectListRows(m1, m2).clickItem("modify");
        assertEquals(2, list.child("pbs_memberupdate_modify").child("pbs_potmembersubpage").model()
            .getEntryEntity("entryentity").size());
        list.clickItem("tbladdmember");
        assertTrue(list.child("pbs_addmembers") != null);
        list.selectListRows(m2).clickItem("forbidden");
        // The rows are leaderA, m1 and m2, so row 2 is m2, which shows as disabled after
        // forbidding.
        assertEquals("禁用", list.listRows().get(2).get("enable"));
    }

    @Test
    public void modifyRefusesDisabledMembersAndTwoTeams() {
        Page list = nodeA();
        list.set("iscontainlower", true).selectListRows(m1, mB).clickItem("modify");
        assertEquals("只能对同一个团队下的成员执行批量成员信息变更，请检查选中的成员信息", list.lastNotification());
        // Once m2 is forbidden, modifying it alone or together with m1 is refused, and neither
        // change page opens.
        list.selectListRows(m2).clickItem("forbidden");
        list.selectListRows(m2).clickItem("modify");
        assertEquals("不能变更已失效的成员信息", list.lastNotification());
        list.selectListRows(m1, m2).clickItem("modify");
        assertEquals("不能变更已失效的成员信息", list.lastNotification());
        assertNull(list.child("pbs_potmember"));
        assertNull(list.child("pbs_memberupdate_modify"));
    }

    @Test
    public void changeOneMemberLimitsPickersAndMakesGroupLeader() {
        Page list = nodeA();
        list.selectListRows(m2).clickItem("modify");
        Page form = list.child("pbs_potmember");
        assertEquals("变更团队成员信息", form.title());
        // The pickers are limited to team A: its label only, the two roles other than LEADER, and
        // A's listed members leaderA, m1 and m2.
        assertEquals(Arrays.asList(labelA), form.pick("grouplabel").pks());
        assertEquals(Arrays.asList(MEMBER, GROUP_LEADER), form.pick("teamrole").pks());
        assertEquals(Arrays.asList(leaderA, m1, m2), form.pick("parent").pks());
        form.pick("parent").choose(m1);
        form.invoke("save");
        assertEquals(GROUP_LEADER, stored(m1).getLong("teamrole_id"));
        assertEquals(m1, stored(m2).getLong("parent_id"));
        // longnumber is the parent's longnumber plus the member's own number: if m1 is "M2" and
        // m2's number is "M3", m2 becomes "M2.M3".
        assertEquals(stored(m1).getString("longnumber") + "." + stored(m2).getString("number"), stored(m2).getString("longnumber"));
        list.selectListRows(m1).clickItem("modify");
        form = list.child("pbs_potmember");
        // m2 is chosen as m1's parent but is replaced by leaderA before saving, so m2 must stay a
        // plain member.
        form.pick("parent").choose(m2);
        form.set("parent", null).pick("parent").choose(leaderA);
        form.invoke("save");
        assertEquals(MEMBER, stored(m2).getLong("teamrole_id"));
    }

    @Test
    public void batchChangeSavesAndClosesUnsavedOnlyOnYes() {
        Page list = nodeA();
        list.selectListRows(m1, m2).clickItem("modify");
        Page batch = list.child("pbs_memberupdate_modify");
        // Row 1 of the sub page is m2, following the selection order, as the stored effect date
        // shows.
        batch.child("pbs_potmembersubpage").set("effectdate", new Date(0), 1);
        batch.invoke("save");
        assertEquals("保存成功", list.lastNotification());
        assertTrue(batch.isClosed());
        assertEquals(new Date(0), stored(m2).getDate("effectdate"));
        list.selectListRows(m1, m2).clickItem("modify");
        batch = list.child("pbs_memberupdate_modify");
        // Closing asks about unsaved changes even though nothing was edited; Cancel keeps the page
        // open.
        batch.close();
        assertEquals("检测到您有更改内容未保存，确认直接退出？", batch.confirmText());
        batch.answer(MessageBoxResult.Cancel);
        assertTrue(!batch.isClosed());
        batch.close().answer(MessageBoxResult.Yes);
        assertTrue(batch.isClosed());
    }

    @Test
    public void choosingTeamsMakesCardsTabsAndTeamPages() {
        Page add = addMembers();
        add.pick("pot").choose(teamA, teamB);
        assertEquals(Arrays.asList(teamA, teamB), cards(add));
        // The order of the child pages is not checked, only that each chosen team has one.
        assertEquals(Arrays.asList(teamA, teamB), teamPages(add).stream().sorted().collect(Collectors.toList()));
        add.clickCardRow("cardentity", 1);
        // The clicked card carries its team id in underlineval; the other cards hold an empty
        // string.
        assertEquals(String.valueOf(teamB), add.get("underlineval", 1));
        assertEquals("", add.get("underlineval", 0));
        // The current tab's panel must be the one where team B's page was opened.
        String tab = ((Tab) add.view().getControl("pot_tab")).getCurrentTab();
        assertEquals(teamPage(add, teamB).view().getFormShowParameter().getOpenStyle().getTargetKey(),
            PotFlexPanelEnum.getPanelByTabName(tab));
        add.selectRows("cardentity", 1).click("deletepotvector");
        // Deleting a card asks first, and Cancel keeps both cards.
        assertEquals("已选的团队被清除后，本次新增团队的成员信息将不会被保存，确定要清除吗？", add.confirmText());
        add.answer(MessageBoxResult.Cancel);
        assertEquals(Arrays.asList(teamA, teamB), cards(add));
        assertNotNull(add.selectRows("cardentity", 1).click("deletepotvector").confirmText());
        Page other = addMembers();
        other.pick("pot").choose(teamA, teamB);
        // On a fresh add page, Yes removes card 0, which is team A.
        other.selectRows("cardentity", 0).click("deletepotvector").answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(teamB), cards(other));
    }

    @Test
    public void moreThanFiveTeamsAreRefusedAndRestored() {
        Page add = addMembers();
        add.pick("pot").choose(teamA, teamB);
        List<Object> six = new ArrayList<>(Arrays.asList(teamA, teamB));
        for (int i = 0; i < 4; i++) {
            six.add(team("X" + i, null, "1"));
        }
        // Six teams exceed the limit of five, so the choice is refused and both the cards and the
        // pot field revert to A and B.
        add.pick("pot").choose(six.toArray());
        assertEquals("一次最多向5个团队中添加成员，请重新选择团队", add.lastNotification());
        assertEquals(Arrays.asList(teamA, teamB), cards(add));
        assertEquals(2, ((DynamicObjectCollection) add.get("pot")).size());
        // Narrowing the choice to A drops B and therefore asks the same clearing question.
        add.pick("pot").choose(teamA);
        assertEquals("已选的团队被清除后，本次新增团队的成员信息将不会被保存，确定要清除吗？", add.confirmText());
    }

    @Test
    public void saveNewChecksTeamsMembersRightsAndEachTeam() {
        Page add = addMembers();
        add.clickItem("savenew");
        assertEquals("请选择绩效团队组织", add.lastNotification());
        add.pick("pot").choose(teamA, teamB);
        add.clickItem("savenew");
        assertEquals("还没有添加任何一名成员", add.lastNotification());
        // A member is added under A only, so B is still empty.
        long newA = addMember(add, teamA);
        add.clickItem("savenew");
        assertEquals("[B]下还没有添加成员，确定要保存吗？", add.confirmText());
        // With B still empty and the question answered Yes, the save is refused for missing "new"
        // rights, first on the team entity and, once that is granted, on adding members.
        add.answer(MessageBoxResult.Yes);
        assertEquals("您没有“绩效组织团队”的“新增”权限，请联系管理员。", add.lastNotification());
        grant("pbs_projectorgteam");
        add.clickItem("savenew");
        add.answer(MessageBoxResult.Yes);
        assertEquals("您没有“添加团队成员”的“新增”权限，请联系管理员。", add.lastNotification());
        long newB = addMember(add, teamB);
        add.clickItem("savenew");
        // With a member in B but a required field unset, the save names team B; the member added
        // under A is already stored, with isedit false.
        assertEquals("请填写“[B]”下的必填项。", add.lastNotification());
        assertEquals(teamA, stored(newA).getLong("pot_id"));
        assertTrue(!stored(newA).getBoolean("isedit"));
        // Setting the parent of B's new row to mB completes it, so the save closes the page and
        // the list reports success.
        teamPage(add, teamB).child("pbs_potmembersubpage").set("parent", mB, 0);
        add.clickItem("savenew");
        assertTrue(add.isClosed());
        assertEquals("保存成功", add.parent().lastNotification());
        assertEquals(teamB, stored(newB).getLong("pot_id"));
    }

    @Test
    public void saveAndNewReopensAddMembersAndExitAsksOnlyWithTeams() {
        Page add = addMembers();
        add.pick("pot").choose(teamA);
        addMember(add, teamA);
        add.clickItem("saveandnew");
        assertTrue(add.isClosed());
        // Save-and-new closes the page and opens a different add page under the same list.
        Page again = add.parent().child("pbs_addmembers");
        assertTrue(again.view() != add.view());
        again.pick("pot").choose(teamA);
        long draft = addMember(again, teamA);
        again.clickItem("exit");
        assertEquals("检测到您有更改内容未保存，确认直接退出？", again.confirmText());
        again.answer(MessageBoxResult.Yes);
        assertTrue(again.isClosed());
        // Exiting with Yes removes the member record that adding had stored.
        assertNull(stored(draft));
        Page empty = addMembers();
        empty.clickItem("exit");
        // With no team chosen, exit closes without asking.
        assertTrue(empty.isClosed());
    }

    private Page nodeA() {
        return Browser.open("pbs_potmemberlist").clickTreeNode(id(teamA));
    }

    private Page addMembers() {
        return nodeA().clickItem("tbladdmember").child("pbs_addmembers");
    }

    private long addMember(Page add, long team) {
        Page sub = teamPage(add, team).child("pbs_potmembersubpage");
        sub.set("depempf7", new Object[] {emp("N" + (++seq))});
        DynamicObjectCollection rows = sub.model().getEntryEntity("entryentity");
        // Setting the employee field appends a row; the last row's cmember_id is the member made
        // for that employee.
        return rows.get(rows.size() - 1).getLong("cmember_id");
    }

    private static Page teamPage(Page add, long team) {
        // Searches every open view for a child of the add page with form id
        // pbs_projectorgteam_mlist whose data id is the team; returns null when there is none.
        return FormView.pages().stream().filter(v -> v.getParentView() == add.view()
            && v.getFormId().equals("pbs_projectorgteam_mlist") && team == v.getModel().getDataEntity().getLong("id"))
            .map(Page::new).findFirst().orElse(null);
    }

    private static List<Long> teamPages(Page add) {
        // Ids of all child views of the add page, whatever their form.
        return FormView.pages().stream().filter(v -> v.getParentView() == add.view())
            .map(v -> v.getModel().getDataEntity().getLong("id")).collect(Collectors.toList());
    }

    private static List<Long> cards(Page add) {
        return add.model().getEntryEntity("cardentity").stream().map(r -> r.getLong("tabname_id"))
            .collect(Collectors.toList());
    }

    private static List<Object> shownIds(Page list) {
        return list.listRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private static String id(long pk) {
        // Tree node ids are the team keys as strings.
        return String.valueOf(pk);
    }

    private static DynamicObject stored(long pk) {
        return new HRBaseServiceHelper("pbs_potmember").loadSingle(pk);
    }

    private static long save(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        // Arguments alternate field name and value, as in the other helpers; the saved key is cast
        // to Long.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return (Long) helper.save(obj);
    }

    private static long emp(String number) {
        // The person, the department employee and its relation share one number and the same admin
        // org; the depemp key is what team and member records refer to.
        long person = save("hrpi_person", "number", number, "name", number);
        long depemp = save("hrpi_depemp", "number", number, "person", person, "adminorg", 100000L);
        save("hrpi_empposorgrel", "number", number, "person", person, "depemp", depemp, "adminorg", 100000L);
        return depemp;
    }

    private static long team(String name, Long parent, String enable) {
        // A team without a parent is marked as root, and each team gets a new leader employee
        // numbered "L" plus its name.
        return save("pbs_projectorgteam", "number", name, "name", name, "parent", parent, "isrootnode", parent == null,
            "reforg", 100000L, "adminorg", 100000L, "teamleader", emp("L" + name), "effectdate", new Date(), "enable", enable);
    }

    private static long member(long pot, long role, Long parent, String enable, boolean isedit) {
        String number = "M" + (++seq);
        // longnumber is set to the member's own number even when a parent is given; the
        // change-form test shows a save through the form rebuilding it from the parent.
        return save("pbs_potmember", "pot", pot, "depemp", emp(number), "teamrole", role, "parent", parent, "number",
            number, "longnumber", number, "enable", enable, "isedit", isedit);
    }

    private static long label(long pot) {
        return save("pbs_potlabel", "name", "L" + pot, "pot", pot, "enable", "1");
    }

    private static void grant(String entity) {
        // Grants user 1 the "new" item on the given entity under a fixed app code; the add-members
        // test grants it only for the team entity.
        save("perm_grant", "user", 1L, "app", "24BC1SMQXGOE", "entity", entity, "permitem", "new");
    }
}
