/*
 * Holds the stored code that marks base data as enabled in query filters.
 */
package kd.bd.gmc.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
