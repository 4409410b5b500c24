/*
 * Ratio-rule operators, each storing its symbol text from "<" through ">="; there is no reverse
 * lookup.
 */
package kd.opmc.pbs.common.enums;

/**
 * 比例规则运算符
 */
public enum OpeTypeEnum {

    LESSTHAN("<"),
    LESSTHANOREQUAL("<="),
    EQUAL("="),
    GREATERTHAN(">"),
    GREATERTHANOREQUAL(">=");

    private final String value;

    OpeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
