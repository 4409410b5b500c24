/*
 * Builds the AppParam that identifies this application's parameters for one organization, from the
 * app number pbs, the given org id and a fixed view type.
 */
package kd.opmc.pbs.business.application.service;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 绩效应用参数配置应用服务
 */
public class PerfParamConfigApplicationService {
    private static final PerfParamConfigApplicationService INSTANCE = new PerfParamConfigApplicationService();
    private static final String APP_NUMBER = "pbs";
    private static final String VIEW_TYPE = "15";

    public static PerfParamConfigApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 组装本应用在指定组织下的参数标识
     */
    public AppParam assembleAppInfo(long orgId) {
        AppParam appParam = new AppParam();
        // The app id is looked up from the app number on every call.
        appParam.setAppId(BizAppServiceHelp.getAppIdByAppNumber(APP_NUMBER));
        appParam.setOrgId(orgId);
        appParam.setViewType(VIEW_TYPE);
        return appParam;
    }
}
