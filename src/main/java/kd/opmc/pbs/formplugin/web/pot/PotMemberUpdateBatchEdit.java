/*
 * Closes a batch member-change form after a save and otherwise asks before letting it close. The
 * page cache key "yes" holding "yes" marks that a close is allowed. A successful save or a
 * confirmed prompt sets it and then closes the view. beforeClosed cancels any close that lacks it
 * and shows an OK/Cancel prompt with callback id "cancel".
 */
package kd.opmc.pbs.formplugin.web.pot;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 批量成员信息变更表单插件类
 */
public class PotMemberUpdateBatchEdit extends HRDataBaseEdit {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            // The flag must be set before close so that beforeClosed lets this close through
            // without prompting.
            this.getPageCache().put("yes", "yes");
            // The success message goes to the parent view because this view is about to close.
            // sendFormAction then pushes the parent's pending updates to the client.
            this.getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("保存成功", "PotMemberUpdateBatchEdit_0", "opmc-pbs-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 重置数据变更标识
        this.getModel().setDataChanged(false);
        String yes = this.getPageCache().get("yes");
        // Only the cache flag decides here; no data check is made, so any close without a prior
        // save or confirmation is cancelled and prompts.
        if (HRStringUtils.isNotEmpty(yes) && HRStringUtils.equals(yes, "yes")) {
            return;
        } else {
            event.setCancel(true);
            this.getView().showConfirm(
                ResManager.loadKDString("检测到您有更改内容未保存，确认直接退出？", "PotMemberUpdateBatchEdit_1", "opmc-pbs-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancel", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        // 回调标识
        String callBackId = closedEvent.getCallBackId();
        // Only a Yes result on the "cancel" callback closes the form. The flag is set first so
        // that this second close passes beforeClosed.
        if (HRStringUtils.equals("cancel", callBackId) && closedEvent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("yes", "yes");
            this.getView().close();
        }
    }
}
