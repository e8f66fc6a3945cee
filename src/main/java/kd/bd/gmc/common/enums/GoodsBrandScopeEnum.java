/*
 * Gives the stored code of the sale scope a brand applies to.
 */
package kd.bd.gmc.common.enums;

/**
 * 品牌适用范围
 */
public enum GoodsBrandScopeEnum {
    SALE("0");

    private final String value;

    GoodsBrandScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
