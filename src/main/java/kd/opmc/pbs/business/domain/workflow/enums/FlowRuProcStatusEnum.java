/*
 * Process run statuses, each with a code, a text colour and a background colour.
 * getFlowRuProcStatusByCode maps stored codes back to constants.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 流程运行状态
 */
public enum FlowRuProcStatusEnum {

    NOTACTIVE("10", "#666666", "#F2F2F2"),
    RUNNING("20", "#276FF5", "#EBF2FF"),
    PAUSED("30", "#FF991C", "#FFF4E6"),
    PENDING("40", "#FB2323", "#FFEEEE"),
    FINISHED("50", "#1BA854", "#E8F6EE"),
    TERMINATED("60", "#999999", "#F2F2F2");

    private final String code;
    private final String colour;
    private final String backColour;

    FlowRuProcStatusEnum(String code, String colour, String backColour) {
        this.code = code;
        this.colour = colour;
        this.backColour = backColour;
    }

    public String getCode() {
        return code;
    }

    public String getColour() {
        return colour;
    }

    public String getBackColour() {
        return backColour;
    }

    /**
     * A linear scan comparing codes with equals: "50" gives FINISHED, while an unknown or null
     * code gives null. Callers must handle the null before reading colours.
     */
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        for (FlowRuProcStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
