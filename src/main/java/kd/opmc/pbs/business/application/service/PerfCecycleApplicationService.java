/*
 * Works out the cycle boundaries of an evaluation-cycle scheme and keeps its instance records in
 * pbs_cecycleins. Everything rests on boundary(), which gives the start of the n-th cycle counted
 * from the scheme's first start, and on months(), which turns the length code into a month count.
 * Default and end dates, the visible-days check and instance generation all call these two. Dates
 * are handled as LocalDate in the system zone and stored as the start of that day. makeCecycleIns
 * and makeCycleWaitRunIns need a saved scheme, because each instance stores the scheme's id.
 */
package kd.opmc.pbs.business.application.service;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 周期方案与周期实例
 * cyclelen: 0 自定义, 1 月, 2 季度, 3 半年, 4 年; customlentype: 1 天, 2 月;
 * 实例 state: 1 待运行, 2 运行中, 3 已结束
 */
public class PerfCecycleApplicationService {

    /**
     * A single shared instance; the constructor is private and the class holds no mutable state.
     */
    private static final PerfCecycleApplicationService INSTANCE = new PerfCecycleApplicationService();

    private static final String INS_ENTITY = "pbs_cecycleins";

    private PerfCecycleApplicationService() {
    }

    public static PerfCecycleApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 下一个该长度周期的开始日期；自定义为明天
     */
    public Date getDefaultFirstDate(String cyclelen) {
        LocalDate today = LocalDate.now();
        int months = months(cyclelen);
        // Custom and unknown codes both give 0 months, so both default to tomorrow.
        if (months == 0) {
            return toDate(today.plusDays(1));
        }
        // Periods are aligned to January. For a quarter with today in month 5, (5-1)%3 = 1, so the
        // period began on the first of month 4 and the default is the first of month 7. For a
        // half-year with today in month 11, (11-1)%6 = 4, so the period began on the first of
        // month 7 and the default is the first of month 1 of the next year.
        LocalDate periodStart = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % months);
        return toDate(periodStart.plusMonths(months));
    }

    public Date getFirstEndDate(Date fstarttime, String cyclelen, String customlen, String customlentype) {
        // The end is the day before the next cycle starts: a quarterly start on the first of month
        // 1 has its next boundary on the first of month 4, so it ends on the last day of month 3.
        // The result is null while the length is not fully set.
        LocalDate end = boundary(toLocal(fstarttime), 1, cyclelen, customlen, customlentype);
        return end == null ? null : toDate(end.minusDays(1));
    }

    /**
     * 提前可见天数长于最短的一个周期时为 true；周期长度未定时不判断
     */
    public boolean isNotRangeNextVal(String nextavl, String cyclelen, String customlen, String customlentype) {
        long shortest = Long.MAX_VALUE;
        // Measures the first cycle from each month start of one fixed non-leap year to find the
        // shortest span. This gives 28 days for a month, 89 for a quarter, 181 for a half-year,
        // 365 for a year, and exactly the length for custom days.
        for (int month = 1; month <= 12; month++) {
            LocalDate start = LocalDate.of(2023, month, 1);
            LocalDate end = boundary(start, 1, cyclelen, customlen, customlentype);
            if (end == null) {
                return false;
            }
            shortest = Math.min(shortest, ChronoUnit.DAYS.between(start, end));
        }
        // nextavl is parsed as a decimal and truncated, so 100 against a quarter's 89 returns
        // true, while 89 returns false.
        return new BigDecimal(nextavl).longValue() > shortest;
    }

    public void makeCecycleIns(DynamicObject cycle) {
        makeIns(cycle, toLocal(cycle.getDate("fstarttime")));
    }

    /**
     * 删除未开始的实例，按当前方案从已有实例之后重新生成
     */
    public void makeCycleWaitRunIns(DynamicObject cycle) {
        long cycleId = cycle.getLong("id");
        // Only instances that start after today are removed, so running and ended ones stay.
        // Generation then resumes the day after the last remaining instance ends, or at the first
        // start if that is later.
        new HRBaseServiceHelper(INS_ENTITY).deleteByFilter(new QFilter[]{new QFilter("cecycle", "=", cycleId),
                new QFilter("insstarttime", ">", toDate(LocalDate.now()))});
        DynamicObject[] left = getCycleIns(cycleId);
        LocalDate from = toLocal(cycle.getDate("fstarttime"));
        if (left.length > 0) {
            // getCycleIns sorts by start date ascending, so the last element is the latest
            // remaining instance.
            LocalDate after = toLocal(left[left.length - 1].getDate("insendtime")).plusDays(1);
            if (from.isBefore(after)) {
                from = after;
            }
        }
        makeIns(cycle, from);
    }

    public DynamicObject getRunTimeCycleIns(Long cycleId) {
        DynamicObject[] ins = getRunTimeCycleIns(Collections.singletonList(cycleId));
        // Returns the first row the query yields, or null when no instance covers today.
        return ins.length == 0 ? null : ins[0];
    }

    public DynamicObject[] getRunTimeCycleIns(List<Long> cycleIds) {
        Date today = toDate(LocalDate.now());
        // End dates are stored as the start of their last day, so comparing against the start of
        // today makes both ends inclusive.
        return new HRBaseServiceHelper(INS_ENTITY).query("id,cecycle.id,insstarttime,insendtime",
                new QFilter[]{new QFilter("cecycle", "in", cycleIds), new QFilter("insstarttime", "<=", today),
                        new QFilter("insendtime", ">=", today)});
    }

    public DynamicObject[] getCycleIns(long cycleId) {
        return new HRBaseServiceHelper(INS_ENTITY).query("id,cecycle.id,insstarttime,insendtime,state",
                new QFilter[]{new QFilter("cecycle", "=", cycleId)}, "insstarttime asc");
    }

    /**
     * 从 fstarttime 起按周期排出实例，生成 from 之后开始的实例，直到第一个未开始的实例
     */
    private void makeIns(DynamicObject cycle, LocalDate from) {
        LocalDate origin = toLocal(cycle.getDate("fstarttime"));
        String cyclelen = cycle.getString("cyclelen");
        String customlen = cycle.getString("customlen");
        String customlentype = cycle.getString("customlentype");
        LocalDate today = LocalDate.now();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(INS_ENTITY);
        List<DynamicObject> insList = new ArrayList<>();
        // The condition does not depend on i. It only keeps the loop from running when the length
        // is undetermined, in which case nothing is generated; otherwise the loop ends at the
        // break below.
        for (int i = 0; boundary(origin, 1, cyclelen, customlen, customlentype) != null; i++) {
            // Each boundary is computed from origin with n times the length rather than by
            // stepping from the previous one, so a start on day 31 gives February's last day for
            // n=1 but day 31 again for n=2.
            LocalDate start = boundary(origin, i, cyclelen, customlen, customlentype);
            LocalDate next = boundary(origin, i + 1, cyclelen, customlen, customlentype);
            if (start.isBefore(from)) {
                continue;
            }
            DynamicObject ins = helper.generateEmptyDynamicObject();
            ins.set("cecycle", cycle.getLong("id"));
            ins.set("insstarttime", toDate(start));
            ins.set("insendtime", toDate(next.minusDays(1)));
            // State is 1 if the cycle starts after today, 2 if it has started and the next one
            // starts after today, and 3 otherwise.
            ins.set("state", start.isAfter(today) ? "1" : next.isAfter(today) ? "2" : "3");
            insList.add(ins);
            // Generation stops after the first pending instance. For example, monthly cycles from
            // the first of month 1, with today in month 3, give months 1 and 2 ended, month 3
            // running and month 4 pending.
            if (start.isAfter(today)) {
                break;
            }
        }
        helper.save(insList.toArray(new DynamicObject[0]));
    }

    /**
     * 第 n 个周期的开始日期；周期长度未定时为 null
     */
    private static LocalDate boundary(LocalDate origin, long n, String cyclelen, String customlen, String customlentype) {
        int months = months(cyclelen);
        if (months > 0) {
            return origin.plusMonths(n * months);
        }
        // Only a custom length with a positive customlen continues; "2.5" truncates to 2, while
        // "0.5" truncates to 0 and gives null.
        if (!"0".equals(cyclelen) || customlen == null || customlen.isEmpty()) {
            return null;
        }
        int len = new BigDecimal(customlen).intValue();
        if (len <= 0) {
            return null;
        }
        if ("1".equals(customlentype)) {
            // In days, a 10-day custom length puts the n-th start at origin plus 10n days, for
            // example origin plus 30 for n=3.
            return origin.plusDays(n * len);
        }
        return "2".equals(customlentype) ? origin.plusMonths(n * len) : null;
    }

    private static int months(String cyclelen) {
        // A null code becomes an empty string, because switching on a null string would throw; it
        // then falls to 0 like any unknown code.
        switch (cyclelen == null ? "" : cyclelen) {
            case "1":
                return 1;
            case "2":
                return 3;
            case "3":
                return 6;
            case "4":
                return 12;
            default:
                return 0;
        }
    }

    private static LocalDate toLocal(Date date) {
        // Converts in the system zone, matching toDate, so a date stored through toDate reads back
        // as the same day.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
