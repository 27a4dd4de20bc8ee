/*
 * Maps a cabinet's stored status code to a display name and a color; lookup by code never returns
 * null.
 */
package kd.eafc.common.constant.store;

/**
 * 柜子状态（eafc_shelf_config.eafc_shelf_status）
 */
public enum ShelfConfigStatusEnum {
    ENABLE("1", "启用", "#1BA854"),
    DISABLE("2", "禁用", "#999999");

    /**
     * Read only by getEnumByCode; there is no getter for it.
     */
    private final String code;
    private final String value;
    private final String color;

    ShelfConfigStatusEnum(String code, String value, String color) {
        this.code = code;
        this.value = value;
        this.color = color;
    }

    /**
     * 状态显示名称
     */
    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    /**
     * "0" is also a disable code; a code that is not known reads as disabled, so a caller always
     * gets a status to show.
     */
    public static ShelfConfigStatusEnum getEnumByCode(String code) {
        // Because equals is called on ENABLE's code, a null argument needs no check and simply
        // gives DISABLE.
        return ENABLE.code.equals(code) ? ENABLE : DISABLE;
    }
}
