/*
 * Tips dialog plugin for ordering rules that fills an Html control with help text and closes
 * itself on acknowledgement. beforeBindData loads six localized lines, wraps each in a 16px span
 * inside its own div and sets the joined HTML on the description control before data is bound. The
 * lines give two sample cases where the grades' maximum ratios total under 100% and two where
 * their minimum ratios total over 100%. The iknow operation then invokes close on the same view.
 */
package kd.opmc.pbs.formplugin.web.nordisrule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 秩序规则tips插件
 */
public class NordisRuleTipsPlgin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        Html html=this.getView().getControl("description");
        StringBuilder desc = new StringBuilder();
        String startDiv = "<div><span style='font-size:16px;'>";
        String endDiv = "</span></div>";
        // Each text is loaded by resource key from the opmc-pbs-formplugin project, so
        // translations replace the Chinese defaults given here; msg1 and msg4 are headings and the
        // others their examples.
        String msg1 = ResManager.loadKDString(" 等级合计最大比例小于100%（如以下2个场景）", "NordisRuleTipsPlgin_0", "opmc-pbs-formplugin");
        String msg2 = ResManager.loadKDString(" 1) A等于30%，B等于40%，C等于20%", "NordisRuleTipsPlgin_1", "opmc-pbs-formplugin");
        String msg3 = ResManager.loadKDString(" 2) A等于30%，B大于20%小于30%，C小于30%", "NordisRuleTipsPlgin_2", "opmc-pbs-formplugin");
        String msg4 = ResManager.loadKDString(" 等级合计最小比例大于100%（如以下2个场景）", "NordisRuleTipsPlgin_3", "opmc-pbs-formplugin");
        String msg5 = ResManager.loadKDString(" 1) A大于30%，B大于70%，C大于10% ", "NordisRuleTipsPlgin_4", "opmc-pbs-formplugin");
        String msg6 = ResManager.loadKDString(" 2) A等于30%，B大于50%小于60%，C大于30%", "NordisRuleTipsPlgin_5", "opmc-pbs-formplugin");
        // The order of the appends sets the display order: each heading followed by its two cases.
        desc.append(startDiv).append(msg1).append(endDiv);
        desc.append(startDiv).append(msg2).append(endDiv);
        desc.append(startDiv).append(msg3).append(endDiv);
        desc.append(startDiv).append(msg4).append(endDiv);
        desc.append(startDiv).append(msg5).append(endDiv);
        desc.append(startDiv).append(msg6).append(endDiv);
        html.setConent(desc.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Any other operation key leaves the view open.
        if (HRStringUtils.equals(key, "iknow")) {
            this.getView().invokeOperation("close");
        }
    }
}
