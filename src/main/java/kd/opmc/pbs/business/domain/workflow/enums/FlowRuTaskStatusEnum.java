/*
 * Task run statuses (waiting, processing, finished, expired), each with a code, a colour,
 * localized text and a reverse lookup. FlowRuProcDomainService treats the first two as open tasks
 * that can still be submitted.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程运行任务状态
 */
public enum FlowRuTaskStatusEnum {

    WAITING("10", "#FF991C"),
    PROCESSING("20", "#276FF5"),
    FINISHED("30", "#1BA854"),
    EXPIRED("40", "#999999");

    private final String code;
    private final String colour;

    FlowRuTaskStatusEnum(String code, String colour) {
        this.code = code;
        this.colour = colour;
    }

    public String getCode() {
        return code;
    }

    public String getColour() {
        return colour;
    }

    /**
     * Each explicit case loads its own resource key. EXPIRED and any constant added later share
     * the default branch and its "_3" key.
     */
    public String getText() {
        switch (this) {
            case WAITING:
                return ResManager.loadKDString("待处理", "FlowRuTaskStatusEnum_0", "opmc-pbs-business");
            case PROCESSING:
                return ResManager.loadKDString("处理中", "FlowRuTaskStatusEnum_1", "opmc-pbs-business");
            case FINISHED:
                return ResManager.loadKDString("已处理", "FlowRuTaskStatusEnum_2", "opmc-pbs-business");
            default:
                return ResManager.loadKDString("已失效", "FlowRuTaskStatusEnum_3", "opmc-pbs-business");
        }
    }

    /**
     * A reverse lookup by stored code, e.g. "40" gives EXPIRED. No match, including null, returns
     * null rather than throwing.
     */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
