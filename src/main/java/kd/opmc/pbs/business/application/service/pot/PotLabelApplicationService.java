/*
 * Keeps a team's labels in pbs_potlabel; isedit is true for labels still being edited and false
 * for saved ones. saveLabels makes the entry rows the team's complete label set and removes every
 * other label of the team through deleteLabelById. That method first strips those labels from
 * members in pbs_potmember, so no member keeps a deleted label. enable and disable switch the
 * enable flag of the labels the rows point to.
 */
package kd.opmc.pbs.business.application.service.pot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 团队标签应用服务
 */
public class PotLabelApplicationService {

    private static final PotLabelApplicationService INSTANCE = new PotLabelApplicationService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_potlabel");

    private PotLabelApplicationService() {
    }

    public static PotLabelApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 团队已保存的标签
     */
    public DynamicObject[] queryLabels(long potId) {
        // Disabled labels are included, because only the edit state is filtered; results are
        // ordered by index.
        QFilter filter = new QFilter("pot", "=", potId).and(new QFilter("isedit", "=", Boolean.FALSE));
        return helper.query("name,description,index,enable", new QFilter[]{filter}, "index asc");
    }

    /**
     * 分录的标签成为团队的标签，团队其余的标签删除
     */
    public void saveLabels(DynamicObjectCollection rows, Long potId) {
        List<DynamicObject> labels = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject label = row.getDynamicObject("label");
            // Rows with no label contribute nothing.
            if (label == null) {
                continue;
            }
            // Reloads the full stored record, so the row's name, description and index are written
            // onto a complete object.
            label = helper.loadSingle(label.getPkValue());
            label.set("name", row.get("name"));
            label.set("description", row.get("description"));
            label.set("index", row.get("index"));
            label.set("pot", potId);
            label.set("isedit", Boolean.FALSE);
            labels.add(label);
        }
        List<Long> ids = labels.stream().map(label -> label.getLong("id")).collect(Collectors.toList());
        // Any label stored with this team, saved or still in edit, whose id is not among the rows
        // is removed; the deletion runs before the kept labels are updated.
        List<Long> removedIds = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("pot", "=", potId)}).stream()
                .map(label -> label.getLong("id")).filter(id -> !ids.contains(id)).collect(Collectors.toList());
        this.deleteLabelById(removedIds);
        helper.update(labels.toArray(new DynamicObject[0]));
    }

    public boolean enable(List<DynamicObject> rows) {
        return this.setEnable(rows, "1");
    }

    public boolean disable(List<DynamicObject> rows) {
        return this.setEnable(rows, "0");
    }

    private boolean setEnable(List<DynamicObject> rows, String enable) {
        // Both the rows' label objects and freshly loaded stored copies get the flag, so the
        // caller's rows show the new value and the store receives full records. Returns false and
        // writes nothing when no row has a label.
        DynamicObject[] labels = rows.stream().map(row -> row.getDynamicObject("label")).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        if (labels.length == 0) {
            return false;
        }
        for (DynamicObject label : labels) {
            label.set("enable", enable);
        }
        DynamicObject[] stored = helper.loadDynamicObjectArray(Arrays.stream(labels).map(DynamicObject::getPkValue).toArray());
        for (DynamicObject label : stored) {
            label.set("enable", enable);
        }
        helper.update(stored);
        return true;
    }

    /**
     * 删除标签，并从打上标签的成员身上移除
     */
    public void deleteLabelById(List<Long> ids) {
        // An empty list returns before any query runs.
        if (ids.isEmpty()) {
            return;
        }
        HRBaseServiceHelper memberHelper = new HRBaseServiceHelper("pbs_potmember");
        DynamicObject[] members = memberHelper.query("grouplabel", new QFilter[]{new QFilter("grouplabel.fbasedataid", "in", ids)});
        for (DynamicObject member : members) {
            // Each member's multi-select collection loses only the entries whose base-data id is
            // among the deleted ids; members are updated before the labels themselves are deleted.
            member.getDynamicObjectCollection("grouplabel").removeIf(label -> ids.contains(label.getLong("fbasedataid_id")));
        }
        memberHelper.update(members);
        helper.delete(ids.toArray());
    }

    /**
     * 删除其中仍为编辑中（从未保存）的标签
     */
    public void deleteEditLabelById(List<Long> ids) {
        // Saved labels in ids are left alone; only labels still in edit are deleted.
        helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)
                .and(new QFilter("isedit", "=", Boolean.TRUE))});
    }
}
