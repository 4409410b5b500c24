/*
 * Pins the name and number columns of the assessment-policy list. It also refuses assignment,
 * unassignment, control-strategy change and management-right transfer while any selected row is
 * system preset. The column flags are set as the list columns are created. Before each toolbar
 * click, the selected primary keys are looked up in pbs_assesspolicy. If any row carries
 * issyspreset, the click is cancelled and a localized tip names the refused operation.
 */
package kd.opmc.pbs.formplugin.web.assess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class AssessPolicyList extends HRDataBaseList {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList billList = getView().getControl("billlistap");
        List<Map<String, Object>> listcolumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listcolumn2 = new ArrayList<>(10);
        for (Map<String, Object> map : listcolumn) {
            // Every column is expected to carry a listFieldKey string; only the name and number
            // columns are pinned.
            String fieldkey = (String) map.get("listFieldKey");
            if (fieldkey.equals("name") || fieldkey.equals("number")) {
                map.replace("fixed", Boolean.TRUE);
            }
            listcolumn2.add(map);
        }
        billList.setListFieldsControlColumns(listcolumn2);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        // 待处理的操作
        final String key = evt.getItemKey();
        // 选择数据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() < 1) {
            return;
        }
        // 待处理id
        List<Long> ids = selectedRows.stream()
                .map(d -> (Long) d.getPrimaryKeyValue())
                .collect(Collectors.toList());

        QFilter filter = new QFilter("id", "in", ids);
        HRBaseServiceHelper infoHelper = new HRBaseServiceHelper("pbs_assesspolicy");
        DynamicObject[] cols = infoHelper.query("id, issyspreset", new QFilter[]{filter});

        // 系统预置的数据
        List<DynamicObject> list = Arrays.stream(cols)
                .filter(d -> d.getBoolean("issyspreset"))
                .collect(Collectors.toList());

        // Example: selecting three rows of which only one is preset still leaves this list
        // non-empty, so the check goes on to the switch.
        if (ObjectUtils.isEmpty(list)) {
            return;
        }

        String keyName = null;
        switch (key) {
            case "tblassign":
                keyName = ResManager.loadKDString("分配", "AssessPolicyList_0", "opmc-pbs-formplugin");
                break;
            case "btn_bd_unassign":
                keyName = ResManager.loadKDString("取消分配", "AssessPolicyList_1", "opmc-pbs-formplugin");
                break;
            case "bdctrlchange":
                keyName = ResManager.loadKDString("变更控制策略", "AssessPolicyList_2", "opmc-pbs-formplugin");
                break;
            case "orgpermchange":
                keyName = ResManager.loadKDString("管理权转让", "AssessPolicyList_3", "opmc-pbs-formplugin");
                break;
            default:
                // Keys outside these four cases keep their normal behaviour, even for preset rows.
                return;
        }

        // The cancelled click has no partial effect: non-preset rows in the same selection are
        // refused as well.
        evt.setCancel(true);
        String tip = String.format(ResManager.loadKDString("系统预置数据，不支持“%s”操作。", "AssessPolicyList_4", "opmc-pbs-formplugin"), keyName);
        this.getView().showTipNotification(tip);
    }
}
