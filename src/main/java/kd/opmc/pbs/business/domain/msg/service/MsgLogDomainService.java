/*
 * Copies the send status and send time of platform messages in msg_message onto the message logs
 * in pbs_msglog. It selects logs by message id, by unsent status, by both or by neither. It then
 * loads each referenced message once and writes back only the logs whose message was found.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息日志领域服务：按平台消息记录刷新消息日志的发送状态
 */
public class MsgLogDomainService {
    private static final MsgLogDomainService INSTANCE = new MsgLogDomainService();
    private static final String STATUS_UNSENT = "0";

    public static MsgLogDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * msgId 为空时刷新全部日志；onlyUnsent 为 true 时只刷新尚未发送的日志
     */
    public void updateMsgLogsByMsgId(Long msgId, boolean onlyUnsent) {
        List<QFilter> filters = new ArrayList<>(2);
        // The filters are combined when both apply; for example, a msgId with onlyUnsent true
        // reads only that message's unsent logs.
        if (msgId != null) {
            filters.add(new QFilter("msgid", "=", msgId));
        }
        if (onlyUnsent) {
            filters.add(new QFilter("sendstatus", "=", STATUS_UNSENT));
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("pbs_msglog");
        DynamicObject[] logs = logHelper.query("id,msgid,sendstatus,sendtime", filters.toArray(new QFilter[0]));
        if (logs.length == 0) {
            return;
        }
        // distinct keeps each message id once, so the message query asks for unique ids.
        List<Long> msgIds = Arrays.stream(logs).map(log -> log.getLong("msgid")).distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> msgMap = Arrays.stream(new HRBaseServiceHelper("msg_message")
                .query("id,status,sendtime", new QFilter[]{new QFilter("id", "in", msgIds)}))
                .collect(Collectors.toMap(msg -> msg.getLong("id"), Function.identity()));
        List<DynamicObject> changed = new ArrayList<>(logs.length);
        for (DynamicObject log : logs) {
            DynamicObject msg = msgMap.get(log.getLong("msgid"));
            if (msg == null) {
                // A log whose message is not found keeps its values and is not written.
                continue;
            }
            log.set("sendstatus", msg.getString("status"));
            log.set("sendtime", msg.getDate("sendtime"));
            changed.add(log);
        }
        // Every matched log is written, even when its copied values did not change.
        if (!changed.isEmpty()) {
            logHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
