package kd.bd.gmc.common.enums;

/**
 * 商品类型. Each value is the id of an mdr_item_type row: normal goods is the row with id 1,
 * weight goods the row with id 2.
 */
public enum GoodsTypeEnum {
    NORMALGOODS("1"),
    WEIGHTGOODS("2");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
