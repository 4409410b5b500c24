/*
 * Runs the detail form of an existing cycle scheme and keeps its entry grid of cycle instances in
 * step with the application service. On bind, and after each successful save or enable,
 * entryentity is cleared and refilled with one row per instance returned by getCycleIns. Before a
 * save, if the service returns a running instance, the first start time must fall on a later day
 * than that instance's end. Otherwise a confirm box is shown and the save is cancelled; if it
 * passes, status becomes C. After a save with enable equal to "1", or after enable, the service
 * creates waiting instances before the grid reloads. Closing refreshes the parent and returns this
 * record's id, which the list uses to release its lock.
 */
package kd.opmc.pbs.formplugin.web.cecycle;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

/**
 * describe：详情界面
 */
public class PerfCecycleDetailEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The title is the scheme's own name field, not a resource string.
        this.getView().setFormTitle(new LocaleString(this.getModel().getDataEntity().getString("name")));
        this.reloadInsEntry();
    }

    /**
     * 为实例分录赋值
     */
    private void initInsEntry(DynamicObject[] dynamicObjects, AbstractFormDataModel dataModel) {
        // Init mode brackets the batch insert so the new rows are loaded as initial data; endInit
        // must follow or the model stays in init mode.
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("inscycle");
        // An empty instance array leaves the grid with no rows.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Only the inscycle column is filled, with each instance's id.
            vs.addRow(new Object[]{dynamicObject.getLong("id")});
        }
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        // Pushes the rebuilt entry to the client, because the batch insert alone does not redraw
        // it.
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("save", formOp)) {
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            DynamicObject insDyc = PerfCecycleApplicationService.getInstance()
                    .getRunTimeCycleIns(Long.valueOf(this.getModel().getDataEntity().getLong("id")));
            // With no running instance the date check is skipped and the save goes on.
            if (!HRObjectUtils.isEmpty(insDyc)) {
                Date fstartTime = dynamicObject.getDate("fstarttime");
                // A start time on the same day as the running instance's end, or on any earlier
                // day, is rejected; only a later day passes.
                if (HRDateTimeUtils.dayBefore(fstartTime, insDyc.getDate("insendtime"))
                        || HRDateTimeUtils.dayEquals(fstartTime, insDyc.getDate("insendtime"))) {
                    this.getView()
                            .showConfirm(ResManager.loadKDString(
                                    "新方案的首个周期开始时间必须晚于{0}，否则无法按照新方案生成新周期", "PerfCecycleDetailEdit_0",
                                    "opmc-pbs-formplugin",
                                    new Object[]{HRDateTimeUtils.format(insDyc.getDate("insendtime"), "yyyy-MM-dd")}),
                            MessageBoxOptions.OK);
                    // Cancels the save, and the return skips the status update below, so the
                    // status stays unchanged.
                    args.setCancel(true);
                    return;
                }
            }

            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        if (args.getOperationResult().isSuccess()) {
            if (HRStringUtils.equals("save", formOp)) {
                // Waiting instances are made on save only when the enable field reads "1".
                if (HRStringUtils.equals("1", this.getModel().getDataEntity().getString("enable"))) {
                    PerfCecycleApplicationService.getInstance().makeCycleWaitRunIns(this.getModel().getDataEntity());
                }
                // Reloaded so instances created just above appear in the grid.
                reloadInsEntry();
                this.getView()
                        .setFormTitle(new LocaleString(this.getModel().getDataEntity().getString("name")));
                this.getModel().setDataChanged(false);
                // After a successful save the form returns to view mode.
                this.getView().setStatus(OperationStatus.VIEW);
            } else if (HRStringUtils.equals("enable", formOp)) {
                // The enable operation creates waiting instances without checking the enable
                // field.
                PerfCecycleApplicationService.getInstance().makeCycleWaitRunIns(this.getModel().getDataEntity());
                reloadInsEntry();
                this.getModel().setDataChanged(false);
            }
        }
    }

    private void reloadInsEntry() {
        // Cleared first so a reload replaces the rows rather than appending duplicates.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject[] dynamicObjects = PerfCecycleApplicationService.getInstance()
                .getCycleIns(getModel().getDataEntity().getLong("id"));
        IDataModel dataModel = this.getModel();
        // For any other model type the fill is skipped and the grid stays empty after the clear
        // above.
        if (dataModel instanceof AbstractFormDataModel) {
            this.initInsEntry(dynamicObjects, (AbstractFormDataModel) dataModel);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView iFormView = this.getView().getParentView();
        iFormView.invokeOperation("refresh");
        this.getView().sendFormAction(iFormView);
        // The returned id is what the list's closedCallBack converts to a string to release the
        // modify lock.
        this.getView().returnDataToParent(this.getModel().getValue("id"));
    }
}
