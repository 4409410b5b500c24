/*
 * Runs the form for creating a new cycle scheme. After data binds, it sets the record's status to
 * A, sets a localized title and clears the dirty flag. Picking a cycle length fills the first
 * start time with a default date from the application service. On save the status is set to C
 * before the operation runs. After a successful save, the service builds the scheme's cycle
 * instances, the parent view is told to refresh and this form closes.
 */
package kd.opmc.pbs.formplugin.web.cecycle;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

/**
 * describe：新增编辑界面
 */
public class PerfCecycleAddEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("status", "A");
        this.getView().setFormTitle(ResManager
                .getLocaleString(ResManager.loadKDString("创建新周期方案", "PerfCecycleAddEdit_0", "opmc-pbs-formplugin"),
                        "PerfCecycleAddEdit_1", "opmc-pbs-formplugin"));
        // Reset after the setValue above, so the status written by the form itself is not counted
        // as a user change.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read which operation key fired.
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("save", formOp)) {
            // Set before the operation executes, so the row that gets saved already carries status
            // C.
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String chgProp = e.getProperty().getName();
        // Changes to any other field are ignored here.
        if (HRStringUtils.equals(chgProp, "cyclelen")) {
            this.cycleLenChange(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        // A failed operation skips everything below, so no instances are built and the form stays
        // open.
        if (args.getOperationResult().isSuccess()) {
            if (HRStringUtils.equals("save", formOp)) {
                // 生成该周期的周期实例
                PerfCecycleApplicationService.getInstance().makeCecycleIns(this.getModel().getDataEntity());
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                // The refresh queued on the parent is sent to the client before this view closes,
                // so the list shows the new scheme.
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        }
    }

    private void cycleLenChange(PropertyChangedArgs e) {
        // Only the first change entry is read; the new value is cast to String.
        ChangeData changeData = e.getChangeSet()[0];
        String cyclelen = (String) changeData.getNewValue();
        // Clearing the cycle length leaves fstarttime unchanged instead of resetting it.
        if (!HRObjectUtils.isEmpty(cyclelen)) {
            Date date = PerfCecycleApplicationService.getInstance().getDefaultFirstDate(cyclelen);
            this.getModel().setValue("fstarttime", date);
        }
    }
}
