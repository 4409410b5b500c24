/*
 * Comparison operators used in level conversion, each holding its symbol text, "<" or "<=".
 */
package kd.opmc.pbs.common.enums;

/**
 * 等级转换运算符
 */
public enum ConvertOperateEnum {

    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<=");

    private final String operate;

    ConvertOperateEnum(String operate) {
        this.operate = operate;
    }

    public String getOperate() {
        return operate;
    }
}
