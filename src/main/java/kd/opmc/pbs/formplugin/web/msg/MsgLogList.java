/*
 * Message log list plugin that turns stored codes and ids into readable text. Filter setup copies
 * the msg_template channel and type combo options onto the msgchannels and fmsgtype filter
 * columns, and the list data provider rewrites those same two cells from code to display text on
 * each fetched page. For the msgtemplatesc column, beforePackageData gathers the scene ids of the
 * whole page and resolves their names in one query into msgTemplatescMap, which packageData then
 * reads cell by cell. MsgLogDomainService.updateMsgLogsByMsgId(null, true) is called both when the
 * filter container is built and before each refresh operation.
 */
package kd.opmc.pbs.formplugin.web.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.pbs.business.domain.msg.service.MsgLogDomainService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @Description 消息日志列表表单插件
 */
public class MsgLogList extends HRDataBaseList {

    /**
     * 设置消息渠道、消息类型过滤项下拉选项
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        // Runs before the option lists are built, with a null message id and true; the refresh
        // branch in beforeDoOperation makes the same call.
        MsgLogDomainService.getInstance().updateMsgLogsByMsgId(null, true);
        List<ComboItem> msgChannelComboItemList = EntityMetaDataUtils.getEntityComboFieldItems("msg_template",
                "msgchannel");
        List<ComboItem> msgTypeComboItemList = EntityMetaDataUtils.getEntityComboFieldItems("msg_template",
                "msgtype");

        // Scheme filter columns and common filter columns are separate lists, so the same two
        // option lists are assigned by field name in each; a column matching neither name is left
        // untouched.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream().map(schemeFilterCol -> (SchemeFilterColumn) schemeFilterCol)
                .collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName, "msgchannels")){
                schemeFilterColumn.setComboItems(msgChannelComboItemList);
            }
            if(HRStringUtils.equals(fieldName, "fmsgtype")){
                schemeFilterColumn.setComboItems(msgTypeComboItemList);
            }
        }
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn) commonFilterCol)
                .collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName, "msgchannels")){
                commonFilterColumn.setComboItems(msgChannelComboItemList);
            }
            if(HRStringUtils.equals(fieldName, "fmsgtype")){
                commonFilterColumn.setComboItems(msgTypeComboItemList);
            }
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Both maps are read once here and captured by the anonymous provider, so every later page
        // fetch reuses them.
        Map<String, String> msgChannelMap = EntityMetaDataUtils
                .getEntityComboItemsMap("msg_template", "msgchannel");
        Map<String, String> msgTypeMap = EntityMetaDataUtils
                .getEntityComboItemsMap("msg_template", "msgtype");

        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                // Each row's msgchannels and fmsgtype values are replaced in place by the map
                // entry for that code; a blank code, or an empty map, leaves the value as stored.
                DynamicObjectCollection rows = super.getData(start, limit);
                if(!rows.isEmpty()){
                    for (DynamicObject row : rows) {
                        String msgChannels = row.getString("msgchannels");
                        if(HRStringUtils.isNotEmpty(msgChannels) && !msgChannelMap.isEmpty()){
                            row.set("msgchannels", msgChannelMap.get(msgChannels));
                        }
                        String msgType = row.getString("fmsgtype");
                        if(HRStringUtils.isNotEmpty(msgType) && !msgTypeMap.isEmpty()){
                            row.set("fmsgtype", msgTypeMap.get(msgType));
                        }
                    }
                }
                return rows;
            }
        });
    }

    /**
     * Scene id to scene name, filled by beforePackageData and read by setMsgTemplateFormatValue;
     * keys are the ids parsed from the comma separated msgtemplatesc text.
     */
    private Map<Long, String> msgTemplatescMap = new HashMap<>(16);

    /**
     * 批量获取消息通知模板场景名称，用于挂载到场景列上
     * @param dataEvent
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection msgLogObjs = dataEvent.getPageData();
        List<Long> msgTemplateScIds = new ArrayList<>(10);
        for (DynamicObject msgLogObj : msgLogObjs) {
            // msgtemplatesc holds comma separated ids and blank pieces are skipped, so "12,,34"
            // adds 12 and 34, and an empty string adds nothing.
            String[] msgTemplateScIdStrs = msgLogObj.getString("msgtemplatesc").split(",");
            for (String msgTemplateScIdStr : msgTemplateScIdStrs) {
                if(!HRStringUtils.isBlank(msgTemplateScIdStr)){
                    msgTemplateScIds.add(Long.valueOf(msgTemplateScIdStr));
                }
            }
        }
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("msg_tplscene");
        // All ids of the page go into one in filter, so scene names are fetched in a single query
        // rather than one per row; a duplicate id just writes the same map key again.
        QFilter idFilter = new QFilter("id","in", msgTemplateScIds);
        DynamicObject[] msgTemplateScObjs = serviceHelper.queryOriginalArray("id,name",
                new QFilter[]{idFilter});
        for (DynamicObject msgTemplateScObj : msgTemplateScObjs) {
            msgTemplatescMap.put(msgTemplateScObj.getLong("id"), msgTemplateScObj.getString("name"));
        }
    }

    /**
     * 重写获取设置需要特殊处理的简单列的数据
     *
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        // Only the msgtemplatesc column gets a custom format value; every other column keeps the
        // default packaging.
        if (HRStringUtils.equals("msgtemplatesc", columnDesc.getKey())) {
            setMsgTemplateFormatValue(evt);
        }
    }

    /**
     * 设置消息通知模板场景名称，多个则以逗号分隔
     * @param dataEvent
     */
    private void setMsgTemplateFormatValue(PackageDataEvent dataEvent) {
        DynamicObject msgLogObj = dataEvent.getRowData();
        String[] msgTemplateScIdStrs = msgLogObj.getString("msgtemplatesc").split(",");

        StringBuilder msgTemplateScSb = new StringBuilder();
        // Ids that are blank, or whose name is blank or not in the map, are skipped, so the output
        // lists only resolved names.
        for(String msgTemplateScIdStr : msgTemplateScIdStrs){
            if(!HRStringUtils.isBlank(msgTemplateScIdStr)){
                String msgTemplateScName = msgTemplatescMap.get(Long.valueOf(msgTemplateScIdStr));
                if(!HRStringUtils.isBlank(msgTemplateScName)){
                    msgTemplateScSb.append(msgTemplateScName);
                    msgTemplateScSb.append(",");
                }
            }
        }
        // Each name is followed by a comma, so the last character is cut: ids 12 and 34 named A
        // and B build "A,B," and display "A,B". When nothing resolved, no format value is set.
        if(msgTemplateScSb.length() > 0){
            dataEvent.setFormatValue(msgTemplateScSb.substring(0, msgTemplateScSb.length() - 1));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only the refresh operation triggers the service call also made in filterContainerInit,
        // and it runs before the operation itself.
        if (HRStringUtils.equals("refresh", operate.getOperateKey())) {
            MsgLogDomainService.getInstance().updateMsgLogsByMsgId(null, true);
        }
    }
}
