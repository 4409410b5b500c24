/*
 * Drives the edit form for a cycle scheme. A cycle length of "0" shows the customlenap panel and
 * makes customlen mandatory; any other value hides it and drops the requirement. Changes to
 * cyclelen, fstarttime, customlen or customlentype recompute fendtime through getFirstEndDate.
 * Changes to those fields and to nextavl are checked with isNotRangeNextVal, which clears nextavl
 * with a tip when it is out of range. Binding sets status A and locks fendtime. Saving is blocked
 * when the length is "0" and the unit is missing or the custom length is empty or zero; otherwise
 * status becomes C.
 */
package kd.opmc.pbs.formplugin.web.cecycle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.PerfCecycleApplicationService;

/**
 * describe：编辑界面
 */
public class PerfCecycleEdit extends HRDataBaseEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String chgProp = e.getProperty().getName();
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // These three values are read once from the entity and passed on to the helpers, so each
        // helper works from the same snapshot.
        String customlen = dynamicObject.getString("customlen");
        String customlentype = dynamicObject.getString("customlentype");
        Date fstartTime = dynamicObject.getDate("fstarttime");
        switch (chgProp) {
            case "cyclelen":
                // 输入周期类型后，自定义周期展示与否
                checkShow(e);
                // No break follows, so a cycle length change falls through into the nextavl case
                // and the visible-days check also runs.
                setFirstEndTime(customlen, customlentype, fstartTime);
            case "nextavl":
                // 校验下个周期提前可见天数是否在周期持续时间范围内
                this.checkNextVal(dynamicObject, customlen, customlentype);
                break;
            case "fstarttime":
            case "customlen":
            case "customlentype":
                this.setFirstEndTime(customlen, customlentype, fstartTime);
                // 校验下个周期提前可见天数是否在周期持续时间范围内
                this.checkNextVal(dynamicObject, customlen, customlentype);
                break;
            default:
                break;
        }
    }

    /**
     * 设置首个周期结束时间
     */
    private void setFirstEndTime(String customlen, String customlentype, Date fstartTime) {
        String cycleLen = this.getModel().getDataEntity().getString("cyclelen");
        // If either the start time or the cycle length is missing, fendtime is cleared instead of
        // computed.
        if (!HRObjectUtils.isEmpty(fstartTime) && !HRObjectUtils.isEmpty(cycleLen)) {
            Date firstEndDate =
                    PerfCecycleApplicationService.getInstance().getFirstEndDate(fstartTime, cycleLen, customlen, customlentype);
            this.getModel().setValue("fendtime", firstEndDate);
        } else {
            this.getModel().setValue("fendtime", null);
        }
    }

    /**
     * 下个周期提前可见天数 <= 周期持续时间
     */
    private void checkNextVal(DynamicObject dynamicObject, String customlen, String customlentype) {
        // 获取周期长度的内码
        String cyclelen = this.getModel().getDataEntity().getString("cyclelen");
        String nextAvl = dynamicObject.getString("nextavl");
        // The range check is skipped while nextavl or cyclelen is empty.
        if (HRStringUtils.isNotEmpty(nextAvl) && HRStringUtils.isNotEmpty(cyclelen)) {
            boolean isNotRange = PerfCecycleApplicationService.getInstance().isNotRangeNextVal(nextAvl, cyclelen, customlen, customlentype);
            if (isNotRange) {
                // Setting nextavl to null fires propertyChanged for nextavl again; the empty value
                // then stops at the isNotEmpty test above, so this does not loop.
                this.getModel().setValue("nextavl", null);
                this.getView().showTipNotification(ResManager.loadKDString("下个周期提前可见天数不能长于周期长度", "PerfCecycleEdit_0",
                        "opmc-pbs-formplugin"));
            }
        }
    }

    /**
     * 用于判断周期长度是否=0，决定自定义周期长度是否展示
     */
    private void checkShow(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // Only the exact string "0" reveals the custom panel; any other value, including an empty
        // one, hides it.
        if (HRStringUtils.equals((String) changeData.getNewValue(), "0")) {
            showCustom();
        } else {
            // Dropping the must-input flag keeps the hidden field from blocking the save.
            this.getView().setVisible(Boolean.FALSE, "customlenap");
            ((DecimalEdit) this.getControl("customlen")).setMustInput(false);
        }
    }

    private void showCustom() {
        this.getView().setVisible(Boolean.TRUE, "customlenap");
        DecimalEdit decimalEdit = this.getControl("customlen");
        decimalEdit.setMustInput(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Same rule as checkShow, applied to the stored value when the form opens.
        if (!HRObjectUtils.equals(this.getModel().getValue("cyclelen"), "0")) {
            this.getView().setVisible(Boolean.FALSE, "customlenap");
        } else {
            showCustom();
        }
        // 设置首个周期结束时间不可编辑
        this.getView().setEnable(Boolean.FALSE, "fendtime");
        this.getModel().setValue("status", "A");
        // Clears the dirty flag so the status set just above is not counted as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存时，周期长度为其他，但是自定义周期长度单位未选择或自定义周期长度未填写或为0，不允许保存
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("save", formOp)) {
            IDataModel iDataModel = this.getModel();
            // Returns before the status update when the check has cancelled the save.
            if (checkCustomlen(args, iDataModel)) {
                return;
            }
            this.getModel().setValue("status", "C");
        }
    }

    private boolean checkCustomlen(BeforeDoOperationEventArgs args, IDataModel iDataModel) {
        // Lengths other than "0" skip both checks.
        if (HRStringUtils.equals(iDataModel.getDataEntity().getString("cyclelen"), "0")) {
            if (HRObjectUtils.isEmpty(iDataModel.getValue("customlentype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“自定义周期长度单位”。", "PerfCecycleEdit_1", "opmc-pbs-formplugin"));
                args.setCancel(true);
                return true;
            }
            // The compareTo test treats any zero regardless of scale as empty: 0.00 compared with
            // ZERO gives 0, so a length of 0.00 is refused.
            if (HRObjectUtils.isEmpty(iDataModel.getValue("customlen")) || BigDecimal.ZERO.compareTo((BigDecimal) iDataModel.getValue("customlen")) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“自定义周期长度”。", "PerfCecycleEdit_2", "opmc-pbs-formplugin"));
                // The zero is cleared so the field shows blank, matching the prompt to fill it in.
                iDataModel.setValue("customlen", null);
                args.setCancel(true);
                return true;
            }
        }
        // Returning false lets the caller go on to set status C.
        return false;
    }
}
