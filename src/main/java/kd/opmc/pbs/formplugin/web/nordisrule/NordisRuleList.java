/*
 * List plugin for ordering rules whose only change to the standard list is hiding two toolbar
 * items, versionchangecomparebtn and tbl_deletehis, each time data is bound.
 */
package kd.opmc.pbs.formplugin.web.nordisrule;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 秩次规则列表插件
 */
public class NordisRuleList extends HRDataBaseList {

    private static final String VERSION_CHANGE_COMPARE_BTN = "versionchangecomparebtn";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 隐藏变更入口按钮和删除历史按钮
        getView().setVisible(false, VERSION_CHANGE_COMPARE_BTN, "tbl_deletehis");
    }
}
