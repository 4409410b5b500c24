/*
 * Node run status codes, each paired with a display colour string; "10", "20" and "30" stand for
 * not started, running and finished.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程运行节点状态
 */
public enum FlowRuNodeStatusEnum {

    NOTSTARTED("10", "#666666"),
    RUNNING("20", "#276FF5"),
    FINISHED("30", "#1BA854");

    private final String code;
    private final String colour;

    FlowRuNodeStatusEnum(String code, String colour) {
        this.code = code;
        this.colour = colour;
    }

    public String getCode() {
        return code;
    }

    public String getColour() {
        return colour;
    }
}
