/*
 * An interface for evaluation object lookups whose static getInstance returns the
 * EPAActevalobjServiceImpl singleton, so callers reach the implementation without naming it.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考评对象服务（考评应用）
 */
public interface IEPAActevalobjService {

    static IEPAActevalobjService getInstance() {
        return EPAActevalobjServiceImpl.getInstance();
    }

    /**
     * 考评对象id -> 档案人员信息（name、billno）
     */
    Map<Long, Map<String, String>> queryActEvalObjPerffilePersonInfo(List<Long> objIds);

    /**
     * 指标区域分录id -> 指标分录（indctrname）
     */
    Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> entryIds, List<Long> indicatorIds);
}
