/*
 * UI tests for basic data lists and forms, driven through the simulated Browser. Helpers save
 * records from key/value pairs, record which toolbar clicks reach listeners, and read list cells
 * or exported workbooks. Each test seeds records, opens a page and checks notifications, rows,
 * control state or stored data. The tests cover assessment lists, preset-data guards, a person
 * picker filter, message log status and filter combos, the parameter config form and the batch
 * operation tips export.
 */
package kd.opmc.pbs.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.param.ParameterWriter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

public class BasicDataTest {
    @Before
    public void setUp() {
        // Runs before each test; assertions on exact notification lists and on the log count
        // assume the state starts from this reset.
        Browser.reset();
    }

    /**
     * Builds and saves one record of the entity from alternating field/value arguments and returns
     * its saved primary key. For example, save(e, "number", "P", "issyspreset", true) sets two
     * fields.
     */
    private static long save(String entity, Object... kv) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        // Steps by two; an odd number of arguments throws ArrayIndexOutOfBoundsException when it
        // reads the value after the last key.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        // The cast expects helper.save to return the new primary key as a Long.
        return (Long) helper.save(obj);
    }

    /**
     * Registers a listener on the toolbarap toolbar that appends each item key it receives. The
     * list fills as clicks arrive, so tests compare it with the clicks made to see which got
     * through.
     */
    private static List<String> passedItems(Page p) {
        List<String> passed = new ArrayList<>();
        p.view().getControl("toolbarap").addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                passed.add(evt.getItemKey());
            }
        });
        return passed;
    }

    /**
     * Finds the list row whose id equals pk and returns its value for the column. Since pk is
     * boxed to Long, the row id must be a Long to match, and get() throws NoSuchElementException
     * if no row matches.
     */
    private static Object shown(Page p, long pk, String column) {
        return p.listRows().stream().filter(r -> r.get("id").equals(pk)).findFirst().get().get(column);
    }

    @Test
    public void assessListsPinNameAndNumber() {
        // Both list forms must fix the number and name columns but not description.
        for (String form : new String[]{"pbs_assessmode_list", "pbs_assesspolicy_list"}) {
            BillList list = Browser.open(form).view().getControl("billlistap");
            Map<String, Object> fixed = new LinkedHashMap<>();
            // LinkedHashMap keeps the control's column order, so the toString comparison also
            // checks the order number, name, description.
            list.getListFieldsControlColumns().forEach(m -> fixed.put((String) m.get("listFieldKey"), m.get("fixed")));
            assertEquals(form, "{number=true, name=true, description=false}", fixed.toString());
        }
    }

    @Test
    public void presetSelectionCancelsAssignActions() {
        for (String entity : new String[]{"pbs_assessmode", "pbs_assesspolicy"}) {
            // Each entity gets one preset row and one ordinary row.
            long preset = save(entity, "number", "P", "issyspreset", true);
            long plain = save(entity, "number", "N");
            Page p = Browser.open(entity + "_list");
            List<String> passed = passedItems(p);
            // Clicked before any selection: it produces no notification and reaches the listener,
            // giving the first entry of passed.
            p.clickItem("tblassign");
            p.selectListRows(plain, preset);
            // With the preset row in the selection, the first four keys each add one refusal
            // notification and never reach the listener. tbldisable has no such guard and gets
            // through as the second entry.
            for (String key : new String[]{"tblassign", "btn_bd_unassign", "bdctrlchange", "orgpermchange", "tbldisable"}) {
                p.clickItem(key);
            }
            // With only the ordinary row selected, orgpermchange passes and becomes the third
            // entry of passed.
            p.selectListRows(plain).clickItem("orgpermchange");
            assertEquals(List.of("系统预置数据，不支持“分配”操作。", "系统预置数据，不支持“取消分配”操作。",
                    "系统预置数据，不支持“变更控制策略”操作。", "系统预置数据，不支持“管理权转让”操作。"), p.notifications());
            assertEquals(List.of("tblassign", "tbldisable", "orgpermchange"), passed);
        }
    }

    @Test
    public void policyPersonPickerListsOnlyField105010() {
        // The field is saved with a fixed id so that the first person can reference it directly.
        // The second person points at another field, and the third has no field.
        save("hbss_bussinessfield", "id", 105010L, "name", "绩效");
        long other = save("hbss_bussinessfield", "name", "其他");
        long fit = save("hrpi_person", "name", "张三", "bussinessfield", 105010L);
        save("hrpi_person", "name", "李四", "bussinessfield", other);
        save("hrpi_person", "name", "王五");
        Page p = Browser.open("pbs_assesspolicy");
        // Only the person in field 105010 is offered: choosing it shows its name, and the picker's
        // pks list holds that person alone.
        p.pick("pmdperson").choose(fit);
        assertEquals("张三", p.text("pmdperson"));
        assertEquals(List.of(fit), p.pick("pmdperson").pks());
    }

    @Test
    public void roleTypeDeleteRefusesPresetRows() {
        long p1 = save("pbs_perfresultroletype", "issyspreset", true);
        long p2 = save("pbs_perfresultroletype", "issyspreset", true);
        long plain = save("pbs_perfresultroletype", "issyspreset", false);
        Page p = Browser.open("pbs_perfresultroletype_list");
        // Two preset rows give the preset-data refusal, while a mixed selection gives the
        // "non-preset only" message. Neither deletes anything, so all three rows remain.
        p.selectListRows(p1, p2).clickItem("tbldel");
        p.selectListRows(p1, plain).clickItem("tbldel");
        assertEquals(List.of("系统预置数据，不支持“删除”操作。", "仅支持选择“非系统预置”的数据进行操作。"), p.notifications());
        assertEquals(3, p.listRows().size());
        // Deleting only the ordinary row adds no notification and leaves the two preset rows in
        // save order.
        p.selectListRows(plain).clickItem("tbldel");
        assertEquals(2, p.notifications().size());
        assertEquals(List.of(p1, p2), p.listRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    @Test
    public void filterPanelUpdatesLogsAndGetsTemplateCombos() {
        Date sent = new Date();
        // Both messages have status "1", but only the first has a send time. The second log is
        // saved already carrying sendstatus "2".
        long msg = save("msg_message", "status", "1", "sendtime", sent);
        long failed = save("msg_message", "status", "1");
        long log = save("pbs_msglog", "msgid", msg);
        long failedLog = save("pbs_msglog", "msgid", failed, "sendstatus", "2");
        // Opening the list updates the stored logs: the first log then holds sendstatus "1" and
        // the message's send time, as the reload below shows.
        Page p = Browser.open("pbs_msglog_list");
        DynamicObject stored = new HRBaseServiceHelper("pbs_msglog").loadSingle(log);
        assertEquals("1", stored.getString("sendstatus"));
        assertEquals(sent, stored.getDate("sendtime"));
        // The second log's stored "2" is rendered as its combo text rather than the raw code.
        assertEquals("发送失败", shown(p, failedLog, "sendstatus"));
        Map<String, String> items = new HashMap<>();
        for (FilterColumn col : p.view().getSchemeFilterColumns()) {
            // Keys are prefixed by filter column kind, so the same field in the common and scheme
            // filters is checked separately. Each value joins value=caption pairs in item order.
            items.put((col instanceof CommonFilterColumn ? "common." : "scheme.") + col.getFieldName(), col.getComboItems()
                    .stream().map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.joining(",")));
        }
        String channels = "email=邮件,sms=短信,inner=站内信";
        String types = "notice=通知,warning=预警,workflow=工作流";
        // The channel and message type filters get full combos in both places, while sendstatus
        // gets an empty item list in both.
        assertEquals(Map.of("scheme.msgchannels", channels, "common.msgchannels", channels, "scheme.fmsgtype", types,
                "common.fmsgtype", types, "scheme.sendstatus", "", "common.sendstatus", ""), items);
    }

    @Test
    public void rowsShowChannelTypeAndSceneTexts() {
        long a = save("msg_tplscene", "name", "A");
        save("msg_tplscene", "name", "B");
        long c = save("msg_tplscene", "name", "C");
        // msgtemplatesc holds a comma list with an empty entry and an id, 99, that matches none of
        // the saved scenes.
        long full = save("pbs_msglog", "msgchannels", "sms", "fmsgtype", "warning", "msgtemplatesc", a + ",," + c + ",99");
        long bare = save("pbs_msglog", "msgchannels", "fax");
        Page p = Browser.open("pbs_msglog_list");
        assertEquals("短信", shown(p, full, "msgchannels"));
        assertEquals("预警", shown(p, full, "fmsgtype"));
        // Shows the names of matching scenes only, in stored order. The blank entry and the
        // unmatched id are dropped, and B is absent because it is not listed.
        assertEquals("A,C", shown(p, full, "msgtemplatesc"));
        // The unknown channel "fax" and the missing type render as null, while the missing scene
        // list renders as an empty string.
        assertNull(shown(p, bare, "msgchannels"));
        assertNull(shown(p, bare, "fmsgtype"));
        assertEquals("", shown(p, bare, "msgtemplatesc"));
    }

    @Test
    public void refreshUpdatesLogsBeforeReload() {
        long msg = save("msg_message", "status", "0");
        long log = save("pbs_msglog", "msgid", msg);
        Page p = Browser.open("pbs_msglog_list");
        HRBaseServiceHelper msgs = new HRBaseServiceHelper("msg_message");
        // The message moves to status "2" only after the list has opened, so the row still shows
        // the pending text it got on open.
        DynamicObject m = msgs.loadSingle(msg);
        m.set("status", "2");
        msgs.updateOne(m);
        assertEquals("待发送", shown(p, log, "sendstatus"));
        // Refresh brings the log in line with the message before the rows reload, so the failure
        // text appears.
        p.clickItem("refresh");
        assertEquals("发送失败", shown(p, log, "sendstatus"));
    }

    @Test
    public void opensParameterFormForOrgAndApp() {
        // Grants user 1 the Administrator permission item so that the embedded form opens with
        // rights. After logging in as user 2, who has no grant, the form opens without them.
        save("perm_grant", "user", 1L, "permitem", "Administrator");
        Page p = Browser.open("pbs_paramconfig");
        // The app config form is embedded in paramconfigflex and carries org, cloud, app id and
        // view type as custom params.
        FormShowParameter sp = p.child("pbs_appconfig").view().getFormShowParameter();
        assertEquals(ShowType.InContainer, sp.getOpenStyle().getShowType());
        assertEquals("paramconfigflex", sp.getOpenStyle().getTargetKey());
        assertEquals(Map.of("orgid", 100000L, "paramcloudid", "", "paramappid", "1001", "viewtype", "15"), sp.getCustomParams());
        assertTrue(sp.isHasRight());
        // The org field defaults to the same org id that is passed in the params.
        assertEquals(100000L, ((DynamicObject) p.get("orgfield")).getPkValue());
        Browser.login(2L);
        assertFalse(Browser.open("pbs_paramconfig").child("pbs_appconfig").view().getFormShowParameter().isHasRight());
    }

    @Test
    public void saveStoresParametersWithDefaults() {
        // The cache key is built from the account id and seeded with a value, so the test can
        // check that saving clears it.
        String cacheKey = RequestContext.get().getAccountId() + "_commonparameters";
        LocalCacheUtils.put(cacheKey, "old");
        Page p = Browser.open("pbs_paramconfig");
        p.child("pbs_appconfig").set("allowselfassess", true);
        p.clickItem("donothing_save");
        assertEquals("保存成功。", p.lastNotification());
        Map<String, Object> saved = JSON.parseObject(ParameterWriter.getSystemParameter(
                PerfParamConfigApplicationService.getInstance().assembleAppInfo(100000L)));
        // enablemsgnotify was never set on the page yet is saved as true, so defaults are stored
        // alongside the changed allowselfassess.
        assertEquals(List.of(true, true), List.of(saved.get("enablemsgnotify"), saved.get("allowselfassess")));
        assertNull(LocalCacheUtils.get(cacheKey));
        // Exactly one app log is written, describing the save with the org, user 1, app 1001 and
        // the form id.
        AppLogInfo log = ServiceFactory.getLogs().get(0);
        assertEquals(List.of(1, "保存", "保存成功。", 100000L, 1L, "1001", "pbs_paramconfig"), List.of(ServiceFactory.getLogs().size(),
                log.getOpName(), log.getOpDescription(), log.getOrgID(), log.getUserID(), log.getBizAppID(), log.getBizObjID()));
    }

    /**
     * Opens the tips form in view mode with a text for each of six labels, a fixed excel name, the
     * given headers and one data row. The headers can be any object, such as a JSON string.
     */
    private static Page openTips(Object headers) {
        Map<String, Object> params = new HashMap<>();
        for (String lbl : new String[]{"lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit", "lbl_final"}) {
            params.put(lbl, "text of " + lbl);
        }
        params.put("excelname", "tips");
        params.put("headdatalist", headers);
        params.put("exportdatalist", List.of(Map.of("name", "张三", "reason", "已存在")));
        return Browser.open("pbs_batchoptips", OperationStatus.VIEW, null, params);
    }

    @Test
    public void labelsShowPassedTexts() {
        // Each label shows exactly the text passed under its own key.
        Page p = openTips("[]");
        for (String lbl : new String[]{"lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit", "lbl_final"}) {
            assertEquals("text of " + lbl, p.text(lbl));
        }
    }

    /**
     * Takes the last client action, requires it to be a download and opens the file named by the
     * last URL path segment in the export directory. It returns the string cells of every row of
     * the first sheet.
     */
    private static List<List<String>> exported(Page p) throws Exception {
        Object[] action = p.clientActions().get(p.clientActions().size() - 1);
        assertEquals("download", action[0]);
        String url = (String) action[1];
        List<List<String>> rows = new ArrayList<>();
        // try-with-resources closes the workbook once the first sheet has been read.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(HRExportDataHelper.exportDir(), url.substring(url.lastIndexOf('/') + 1)))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    public void exportWritesExcelAndSendsDownload() throws Exception {
        // The headers give the column titles in order, and the data row is written with the values
        // for those keys.
        Page p = openTips("[{\"fieldKey\":\"name\",\"fieldName\":\"姓名\"},{\"fieldKey\":\"reason\",\"fieldName\":\"原因\"}]");
        p.click("exportexcel");
        assertEquals(List.of(List.of("姓名", "原因"), List.of("张三", "已存在")), exported(p));
        Page bad = openTips("not json");
        bad.click("exportexcel");
        // Header text that is not valid JSON still exports, producing a header row and a data row
        // that have no cells.
        assertEquals(List.of(List.of(), List.of()), exported(bad));
    }
}
