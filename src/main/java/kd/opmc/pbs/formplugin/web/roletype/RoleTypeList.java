/*
 * Guards the delete toolbar button of the role type list against system-preset records. Before the
 * click goes through, the selected primary keys are collected and the matching role types are
 * loaded with their preset flag. If any of them is preset, the click is cancelled and a tip is
 * shown. The wording differs when every selected row is preset and when only some are.
 */
package kd.opmc.pbs.formplugin.web.roletype;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description:角色类型 列表plugin
 */
public class RoleTypeList extends HRDataBaseList {

    private static final String TBL_DEL = "tbldel";
    private static final String IS_SYS_PRESET = "issyspreset";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            //列表上的删除按钮
            case TBL_DEL:
                //选中的数据
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // With no selection the method returns without cancelling, so the base behaviour
                // decides.
                if (selectedRows.size() < 1) {return;}
                List<Long> selectedIds = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
                //查询已选中的这些数据
                DynamicObject[] selectedDys = getSelectedDys(selectedIds);
                // If the query finds none of the selected ids, deletion is not blocked.
                if (ObjectUtils.isEmpty(selectedDys)) break;
                List<DynamicObject> isSysPresetList = Arrays.stream(selectedDys).filter(obj -> obj.getBoolean(IS_SYS_PRESET)).collect(Collectors.toList());
                if (!ObjectUtils.isEmpty(isSysPresetList)) {
                    evt.setCancel(true);
                    String tip = ResManager.loadKDString("仅支持选择“非系统预置”的数据进行操作。",
                            "RoleTypeList_0", "opmc-pbs-formplugin");
                    // The count of preset records is compared with the number of selected rows.
                    // Example: with three rows selected and one preset, the general "non-preset
                    // only" tip is shown; with all three preset, the tip saying preset data cannot
                    // be deleted is shown.
                    if (isSysPresetList.size() == selectedRows.size()){
                        tip = ResManager.loadKDString("系统预置数据，不支持“删除”操作。",
                                "RoleTypeList_1", "opmc-pbs-formplugin");
                    }
                    this.getView().showTipNotification(tip);
                }
            default:
                break;
        }
    }

    /**
     * Queries entity "pbs_perfresultroletype" for rows whose id is in the list and loads only id,
     * name and the preset flag.
     */
    private DynamicObject[] getSelectedDys(List<Long> selectedIds) {
        QFilter filter = new QFilter("id", "in", selectedIds);
        return new HRBaseServiceHelper("pbs_perfresultroletype").queryOriginalArray("id,name,"
                + IS_SYS_PRESET, new QFilter[]{filter});
    }
}
