/*
 * Default level-conversion styles keyed by their stored string, with NONE standing for empty or
 * unknown values.
 */
package kd.opmc.pbs.common.enums;

/**
 * 默认转等级方式
 */
public enum DefaultLevelStyleEnum {

    SCORE_SEGMENT("1"),
    RANKING("2"),
    // 空值或未知值
    NONE("");

    private final String style;

    DefaultLevelStyleEnum(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Unlike the other code lookups, this never returns null: an unmatched code falls back to
     * NONE, "" matches NONE directly, and null also ends at NONE because equals(null) is false.
     */
    public static DefaultLevelStyleEnum getDefaultLevelStyleEnum(String style) {
        for (DefaultLevelStyleEnum value : values()) {
            if (value.style.equals(style)) {
                return value;
            }
        }
        return NONE;
    }
}
