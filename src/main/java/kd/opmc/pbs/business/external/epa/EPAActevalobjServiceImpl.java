/*
 * Reads evaluation objects and indicator entries from the epa entities through a new
 * HRBaseServiceHelper per call. It reshapes them into maps keyed by record id for callers of
 * IEPAActevalobjService.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考评对象服务实现，读取考评应用的考评对象与指标
 */
public class EPAActevalobjServiceImpl implements IEPAActevalobjService {

    private static final EPAActevalobjServiceImpl INSTANCE = new EPAActevalobjServiceImpl();

    public static EPAActevalobjServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<Long, Map<String, String>> queryActEvalObjPerffilePersonInfo(List<Long> objIds) {
        DynamicObject[] objs = new HRBaseServiceHelper("epa_actevalobj").query("id,billno,person.name",
                new QFilter[]{new QFilter("id", "in", objIds)});
        Map<Long, Map<String, String>> infoMap = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            // Objects with no person are skipped, so their ids are absent from the result rather
            // than mapped to empty info.
            if (obj.getDynamicObject("person") == null) {
                continue;
            }
            // Each value map holds two keys: name, taken from person.name, and billno.
            Map<String, String> info = new HashMap<>(4);
            info.put("name", obj.getString("person.name"));
            info.put("billno", obj.getString("billno"));
            infoMap.put(obj.getLong("id"), info);
        }
        return infoMap;
    }

    @Override
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> entryIds, List<Long> indicatorIds) {
        // The two conditions are OR-combined: a row matches if its id is in entryIds or its
        // indicator is in indicatorIds. The result can therefore include entries that were not
        // listed in entryIds.
        QFilter filter = new QFilter("id", "in", entryIds).or(new QFilter("indicator", "in", indicatorIds));
        DynamicObject[] entries = new HRBaseServiceHelper("epa_objindicator").query("id,indicator,indctrname",
                new QFilter[]{filter}, "id asc");
        // LinkedHashMap keeps the id-ascending order of the query when the map is iterated.
        Map<Long, DynamicObject> entryMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            entryMap.put(entry.getLong("id"), entry);
        }
        return entryMap;
    }
}
