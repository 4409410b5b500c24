/*
 * Pause reason form opened modally by the running process list. After its btnok operation runs, it
 * copies the pausetype and describe fields into a map, returns the map to the parent view and
 * closes, which triggers the parent's close callback.
 */
package kd.opmc.pbs.formplugin.web.workflow;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.common.constants.WorkFlowRuConstants;

//暂停流程编辑页面
public class PauseFlowEdit extends HRDataBaseEdit implements WorkFlowRuConstants {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 暂停理由确认提交
        if ("btnok".equals(operateKey)) {
            // These keys must match the ones read in the parent's closedCallBack.
            Map<String, String> returnDataMap = Maps.newHashMapWithExpectedSize(2);
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            returnDataMap.put("pausetype",dynamicObject.getString("pausetype"));
            returnDataMap.put("describe",dynamicObject.getString("describe"));
            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }
}
