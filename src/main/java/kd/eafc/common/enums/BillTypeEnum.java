/*
 * Maps each list type to the name string getName returns; one constant exists.
 */
package kd.eafc.common.enums;

/**
 * 树即页页面打开的单据列表类型
 */
public enum BillTypeEnum {
    /** 上下架管理 */
    BoxOnOffForm("BoxOnOffForm");

    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
