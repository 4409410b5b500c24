/*
 * Drives the scheme form step by step and prints what the form shows after each step. It reads up
 * to four optional arguments, opens the list, creates a new form, and sets the name and cycle
 * length. It then sets the custom length when needed, followed by the first start and the visible
 * days, and saves. After saving it reloads the record by the form's primary key and, if found,
 * prints the cycle instances that PerfCecycleApplicationService returns. It ends with the
 * notifications and the list rows.
 */
package kd.opmc.pbs.example;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.client.Browser;
import kd.bos.client.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

/**
 * Creates an evaluation-cycle scheme as a user does: the list's "new" opens form pbs_perfcecycle by its id,
 * a cycle length and a first start time are set, then save.
 * Arguments (optional): cyclelen (0 custom, 1 month, 2 quarter, 3 half-year, 4 year; default 2),
 * first start yyyy-MM-dd (default 1 January this year), next cycle visible days ahead (default 100),
 * custom length in days (for cyclelen 0, default 10).
 */
public class PerfCecycleExample {
    /**
     * Shared by day() so every printed date appears as year-month-day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) {
        // All arguments are parsed before the browser is touched, so a malformed date or number
        // throws before any form opens; with no arguments the scheme is quarterly, starts on the
        // first day of the current year and has 100 visible days.
        String cyclelen = args.length > 0 ? args[0] : "2";
        LocalDate start = args.length > 1 ? LocalDate.parse(args[1]) : LocalDate.now().withDayOfYear(1);
        int nextavl = args.length > 2 ? Integer.parseInt(args[2]) : 100;

        Browser.reset();
        Page list = Browser.open("pbs_perfcecycle_list");
        Page form = list.clickItem("new").child("pbs_perfcecycle");
        System.out.println("opened " + form.view().getFormId() + ": " + form.title() + ", status " + form.get("status"));
        form.set("name", "示例周期方案").set("cyclelen", cyclelen);
        // Printed after cyclelen is set, so the default first start and the custom-length panel
        // shown here are the form's state for the chosen length.
        System.out.println("cycle length " + caption(form.model().getDataEntity(), "cyclelen")
                + ", default first start " + day(form.get("fstarttime")) + ", custom length shown " + form.visible("customlenap"));
        if ("0".equals(cyclelen)) {
            // Custom length type "1" means days in the service's codes, so without a fourth
            // argument each cycle lasts 10 days.
            form.set("customlentype", "1").set("customlen", args.length > 3 ? Integer.parseInt(args[3]) : 10);
        }
        // Converted at the start of the day in the system zone, the same way the service's toDate
        // works, so the service reads back the same calendar day.
        form.set("fstarttime", Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        System.out.println("first start " + start + ", first end " + day(form.get("fendtime")));
        form.set("nextavl", nextavl);
        // Printing the requested value beside the form's value shows whether the form kept or
        // changed it.
        System.out.println("next cycle visible days " + nextavl + " -> " + form.get("nextavl"));
        form.invoke("save");

        // A null result means the save did not store the record.
        DynamicObject saved = new HRBaseServiceHelper("pbs_perfcecycle").loadSingle(form.model().getDataEntity().getPkValue());
        System.out.println("saved status " + (saved == null ? "(not saved)" : saved.getString("status")
                + " " + caption(saved, "status")) + ", form closed " + form.isClosed());
        if (saved != null) {
            System.out.println("cycle instances made:");
            // Instances come back ordered by start date, so they print in calendar order.
            for (DynamicObject ins : PerfCecycleApplicationService.getInstance().getCycleIns(saved.getLong("id"))) {
                System.out.println("  " + day(ins.getDate("insstarttime")) + " ~ " + day(ins.getDate("insendtime"))
                        + "  " + caption(ins, "state"));
            }
        }
        System.out.println("notifications: " + form.notifications());
        list.listRows().forEach(r -> System.out.println("list row: " + r.get("name") + ", current cycle " + r.get("currentstartend")));
    }

    private static String day(Object date) {
        return date == null ? "(none)" : DAY.format(date);
    }

    private static String caption(DynamicObject obj, String combo) {
        DynamicProperty p = obj.getDynamicObjectType().getProperty(combo);
        // Maps the stored combo code to its display caption through the property's items.
        return p.getItems().get(obj.getString(combo));
    }
}
