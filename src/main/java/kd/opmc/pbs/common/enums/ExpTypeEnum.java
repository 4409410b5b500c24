/*
 * Ratio-rule formula types with string codes "0" to "2". valueToEnum scans them and returns null
 * for any other value, null included.
 */
package kd.opmc.pbs.common.enums;

/**
 * 比例规则公式类型
 */
public enum ExpTypeEnum {

    DEFAULT("0"),
    NOT_LIMIT("1"),
    BETWEEN("2");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ExpTypeEnum valueToEnum(String value) {
        for (ExpTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
