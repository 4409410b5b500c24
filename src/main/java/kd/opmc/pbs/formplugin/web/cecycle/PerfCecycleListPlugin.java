/*
 * Backs the list of cycle schemes, sorted by createtime ascending. Clicking the name link takes a
 * modify mutex on pbs_perfcecycle for that row, then opens the detail form in a new tab in view
 * mode with a close callback. When the detail form closes, the lock is released for the id it
 * returns. A replacement data provider adds a currentstartend value to each page of rows. It looks
 * up running instances for the page's ids and shows each one's start and end dates joined by "～".
 */
package kd.opmc.pbs.formplugin.web.cecycle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

/**
 * describe：列表界面
 */
public class PerfCecycleListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the sort order is set here.
        e.setOrderBy("createtime asc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled for every field; only the name column then opens
        // anything.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals(fieldName, "name")) {
            // The focused row's primary key is cast to Long.
            Long cycleId = (Long) this.getFocusRowPkId();
            showCecycleDetailPage(cycleId);
        }
    }

    private void showCecycleDetailPage(Long cecycleId) {
        StringBuilder errorMsg = new StringBuilder();
        // When another session holds the modify lock, require returns false and fills errorMsg,
        // which is shown in place of opening the form.
        if (!MutexHelper.require("pbs_perfcecycle", cecycleId, "modify", true, errorMsg)) {
            this.getView().showErrorNotification(errorMsg.toString());
            return;
        } else {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pbs_perfcecycle_detail");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(cecycleId);
            // The action id is the same form id that closedCallBack checks before releasing the
            // lock.
            showParameter.setCloseCallBack(new CloseCallBack(this, "pbs_perfcecycle_detail"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 周期详情页面关闭后释放修改锁
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "pbs_perfcecycle_detail")) {
            // The return data is the id the detail form sends back in its beforeClosed, turned
            // into a string to match the lock key.
            MutexHelper.release("pbs_perfcecycle", "modify", String.valueOf(closedCallBackEvent.getReturnData()));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns at once without calling the service.
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Long> idList = rows.stream().map(row -> row.getLong("id"))
                        .collect(Collectors.toList());
                DynamicObject[] dynamicObjects =
                        PerfCecycleApplicationService.getInstance().getRunTimeCycleIns(idList);
                Map<Long, String> startEndMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(HRDateTimeUtils.format(dynamicObject.getDate("insstarttime"), "yyyy-MM-dd"));
                    stringBuilder.append('～');
                    stringBuilder.append(HRDateTimeUtils.format(dynamicObject.getDate("insendtime"), "yyyy-MM-dd"));
                    // Keyed by the owning scheme's id; if two instances share a scheme, the later
                    // one in the array overwrites the earlier.
                    startEndMap.put(dynamicObject.getLong("cecycle.id"), stringBuilder.toString());
                }
                for (DynamicObject row : rows) {
                    // Registers the extra property on the row type when it is missing; for later
                    // rows it is already there and nothing changes.
                    PerfCecycleListPlugin.this.addPropertyIfNotFound(row.getDataEntityType(), "currentstartend", null);
                    // Schemes with no running instance get null, so their cell shows empty.
                    row.set("currentstartend", startEndMap.get(row.getLong("id")));
                }
                return rows;
            }
        });
    }

    private void addPropertyIfNotFound(IDataEntityType dataEntityType, String propertyName, Object defaultValue) {
        // The check by name makes repeated calls harmless once the property exists.
        if (!dataEntityType.getProperties().containsKey(propertyName)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(propertyName);
            // A null default leaves the property's default value unset.
            if (Objects.nonNull(defaultValue)) {
                property.setDefaultValue(defaultValue);
            }
            dataEntityType.getProperties().add(property);
        }
    }
}
