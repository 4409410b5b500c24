/*
 * Parameter configuration page that hosts the pbs_appconfig system parameter form inside its own
 * container and saves that form's values as system parameters. afterCreateNewData opens the
 * embedded form and stores its page id under paramviewid in the page cache; afterDoOperation for
 * donothing_save looks that page up again, so saving needs the form to have been shown first. The
 * save path serializes the embedded form's data entity to JSON, fills in omitted boolean defaults,
 * writes it through ParameterWriter for the fixed org id 100000, then notifies the user and
 * records an application log built by buildLogInfo.
 */
package kd.opmc.pbs.formplugin.web.paramconfig;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterWriter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

public class PbsAppParamConfigPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(PbsAppParamConfigPlugin.class);
    /**
     * Shared singleton used to build the AppParam for an org id, both when opening the parameter
     * form and when saving it.
     */
    private static final PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = PerfParamConfigApplicationService.getInstance();

    /**
     * 新建时在容器内打开系统参数表单
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 在容器内打开 系统参数 形态的动态表单
        showAppParamView();
    }

    private void showAppParamView() {
        ParameterShowParameter showParameter = new ParameterShowParameter();
        // 系统参数的标识 pbs_appconfig
        showParameter.setFormId("pbs_appconfig");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        // The form is rendered inside the paramconfigflex control of this page rather than in a
        // separate window.
        openStyle.setTargetKey("paramconfigflex");

        long orgId = 100000L;
        AppParam appParam = PERF_PARAM_CONFIG_APPLICATION_SERVICE.assembleAppInfo(orgId);
        // Custom params tell the parameter form which org and app to load; the app id comes from
        // the AppParam assembled for org 100000 and the cloud id is left empty.
        showParameter.setCustomParam("orgid", orgId);
        showParameter.setCustomParam("paramcloudid", "");
        showParameter.setCustomParam("paramappid", appParam.getAppId());
        showParameter.setCustomParam("viewtype", "15");

        long userId = RequestContext.get().getCurrUserId();
        // Only Administrator users get setHasRight(true); for other users the flag is not set
        // here.
        if (PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
            showParameter.setHasRight(true);
        }
        getView().showForm(showParameter);

        // orgfield on this page is set to the same org id, and afterDoOperation later reads it for
        // the log entry.
        getModel().setValue("orgfield", orgId);

        // 获取 参数容器的id 会在点击保存事件的时候使用到
        getPageCache().put("paramviewid", showParameter.getPageId());
    }

    /**
     * 重写保存操作
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        long orgId = 100000L;
        if ("donothing_save".equals(operateKey)) {
            // The page id stored by showAppParamView locates the embedded form; if that view is
            // not found, the save is skipped with no message.
            String pageId = this.getPageCache().get("paramviewid");
            IFormView parameterView = getView().getView(pageId);
            ILogService logService = ServiceFactory.getService(ILogService.class);
            String msg = "";
            if (parameterView != null) {
                try {
                    IDataModel parameterModel = (IDataModel) parameterView.getService(IDataModel.class);
                    DynamicObject dataEntity = parameterModel.getDataEntity();
                    // setOnlyDbProperty(false) includes properties without a database column, and
                    // setSerializeComplexProperty(false) leaves complex properties out, so the
                    // JSON carries the simple values of the parameter form.
                    DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
                    binder.setOnlyDbProperty(false);
                    DcJsonSerializer jser = new DcJsonSerializer(binder);
                    jser.setSerializeComplexProperty(false);
                    String jsonString = jser.serializeToString(dataEntity, null);
                    Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);
                    DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
                    Iterator propertyIterator = properties.iterator();

                    // 未序列化的布尔属性按默认值补齐
                    while (propertyIterator.hasNext()) {
                        IDataEntityProperty p = (IDataEntityProperty) propertyIterator.next();
                        // A boolean property with a default that is missing or null in the JSON
                        // gets that default, e.g. a checkbox defaulting to true and absent from
                        // the map is saved as true, so each such property appears in the stored
                        // JSON.
                        if (p instanceof BooleanProp && ((BooleanProp) p).getDefValue() != null && jsonStringMap.get(p.getName()) == null) {
                            if ((Boolean) ((BooleanProp) p).getDefValue()) {
                                jsonStringMap.put(p.getName(), Boolean.TRUE);
                            } else {
                                jsonStringMap.put(p.getName(), Boolean.FALSE);
                            }
                        }
                    }

                    jsonString = SerializationUtils.toJsonString(jsonStringMap);
                    IParameterModel model = (IParameterModel) parameterModel;
                    // The current orgfield value is read before it is reassigned, and its id is
                    // what the log entry records.
                    DynamicObject orgfield = (DynamicObject) this.getModel().getValue("orgfield");
                    // 为组织字段赋值
                    getModel().setValue("orgfield", orgId);
                    AppParam apm = PERF_PARAM_CONFIG_APPLICATION_SERVICE.assembleAppInfo(orgId);
                    ParameterWriter.saveSystemParameter(apm, jsonString);
                    // The account's _commonparameters local cache entry is removed only when the
                    // parameter model's org id equals the saved org id.
                    if (null != model.getOrgId() && model.getOrgId().equals(orgId)) {
                        LocalCacheUtils.remove(RequestContext.get().getAccountId() + "_commonparameters");
                    }
                    msg = ResManager.loadKDString("保存成功。", "PbsAppParamConfigPlugin_0", "opmc-pbs-formplugin");
                    getView().showSuccessNotification(msg);
                    AppLogInfo logInfo = buildLogInfo(msg, orgfield.getLong("id"));
                    logService.addLog(logInfo);
                } catch (Exception e) {
                    LOG.error("it is failed to save paramConfig cause e:", e);
                    getView().showErrorNotification(ResManager.loadKDString("保存失败。", "PbsAppParamConfigPlugin_2", "opmc-pbs-formplugin"));
                }
            }

        }
    }

    /**
     * Fills an application log entry for the save: current user, client type and IP from the
     * request context, the app id resolved from the form's app number, this view's entity id, the
     * given org id, the current time, and a localized save operation name with msg as its
     * description.
     */
    private AppLogInfo buildLogInfo(String msg, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        String bizAppNumber = this.getView().getFormShowParameter().getAppId();
        String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber);
        logInfo.setBizAppID(bizAppid);
        logInfo.setBizObjID(this.getView().getEntityId());
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存", "PbsAppParamConfigPlugin_1", "opmc-pbs-formplugin"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

}
