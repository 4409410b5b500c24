/*
 * Attaches a tip to a form control that names the app parameter governing it. paramName maps
 * entity.key pairs to localized parameter names, and showPanelOrControlTips writes the tip into
 * the control's metadata.
 */
package kd.opmc.pbs.business.tips;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 在面板或控件上显示其受哪个应用参数控制的提示
 */
public class ShowConfigTipsUtils {

    private ShowConfigTipsUtils() {
    }

    public static void showPanelOrControlTips(IFormView view, String key, String entity, DynamicObject data) {
        // The lookup key is entity + "." + key, e.g. "pbs_nordisrule" and "isendeflevelrule" give
        // "pbs_nordisrule.isendeflevelrule". A pair with no mapping returns early and leaves the
        // control unchanged.
        String param = paramName(entity + "." + key);
        if (param == null) {
            return;
        }
        Map<String, Object> tips = new HashMap<>(4);
        tips.put("content", ResManager.loadKDString("该配置受应用参数“{0}”控制。", "ShowConfigTipsUtils_0",
                "opmc-pbs-business", param));
        Map<String, Object> meta = new HashMap<>(4);
        meta.put("tips", tips);
        // The localized content sits in a tips map nested inside the metadata map, applied to the
        // control whose key was passed in.
        view.updateControlMetadata(key, meta);
    }

    /**
     * Only three pbs_nordisrule fields are mapped. Any other pair gives null, including the same
     * field name under another entity.
     */
    private static String paramName(String entityKey) {
        switch (entityKey) {
            case "pbs_nordisrule.isenorgrelindlevel":
                return ResManager.loadKDString("组织绩效关联个人绩效等级", "ShowConfigTipsUtils_1", "opmc-pbs-business");
            case "pbs_nordisrule.isendeflevelrule":
                return ResManager.loadKDString("默认等级规则", "ShowConfigTipsUtils_2", "opmc-pbs-business");
            case "pbs_nordisrule.nordisrulesetap":
                return ResManager.loadKDString("等级比例规则", "ShowConfigTipsUtils_3", "opmc-pbs-business");
            default:
                return null;
        }
    }
}
