/*
 * Maps the two goods ownership kinds, inner and outer, to their stored codes.
 */
package kd.bd.gmc.common.enums;

/**
 * 商品归属：内部、外部
 */
public enum GoodsBelongEnum {
    INNER("0"),
    OUTER("1");

    private final String value;

    GoodsBelongEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
