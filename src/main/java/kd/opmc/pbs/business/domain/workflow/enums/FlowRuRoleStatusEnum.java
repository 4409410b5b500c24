/*
 * Role run statuses that carry a code and a colour, with localized display text and a reverse
 * lookup by code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程运行角色状态
 */
public enum FlowRuRoleStatusEnum {

    NOTSTARTED("10", "#666666"),
    RUNNING("20", "#276FF5"),
    FINISHED("30", "#1BA854");

    private final String code;
    private final String colour;

    FlowRuRoleStatusEnum(String code, String colour) {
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
     * NOTSTARTED and RUNNING have their own texts. Every other constant, here only FINISHED, falls
     * to the default branch, so a newly added constant would show the finished text unless it gets
     * a case.
     */
    public String getText() {
        switch (this) {
            case NOTSTARTED:
                return ResManager.loadKDString("未开始", "FlowRuRoleStatusEnum_0", "opmc-pbs-business");
            case RUNNING:
                return ResManager.loadKDString("进行中", "FlowRuRoleStatusEnum_1", "opmc-pbs-business");
            default:
                return ResManager.loadKDString("已完成", "FlowRuRoleStatusEnum_2", "opmc-pbs-business");
        }
    }

    /**
     * Returns the constant whose code equals the argument, e.g. "20" gives RUNNING; an unknown or
     * null code gives null.
     */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
