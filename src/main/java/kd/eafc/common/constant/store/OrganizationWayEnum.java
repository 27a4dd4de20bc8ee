/*
 * Lists the three paper-archive organizing operations recorded in the operation log, each as a
 * stored code plus a display name, with no lookup by value.
 */
package kd.eafc.common.constant.store;

/**
 * 纸质档案整理方式（纸质档案操作日志）
 */
public enum OrganizationWayEnum {
    SHELVE("1", "上架"),
    OFF_SHELF("2", "下架"),
    UNBIND_BOX_NUMBER("3", "解绑盒号");

    private final String value;
    private final String name;

    OrganizationWayEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
