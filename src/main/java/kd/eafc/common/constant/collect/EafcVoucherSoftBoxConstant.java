/*
 * Holds the archive box's stock codes and shelf codes as a stored value plus a display name.
 * Neither enum has a lookup by value.
 */
package kd.eafc.common.constant.collect;

/**
 * 档案盒（eafc_voucher_soft_box）常量
 */
public class EafcVoucherSoftBoxConstant {

    private EafcVoucherSoftBoxConstant() {
    }

    /** 出库状态（fpy_storage_status） */
    public enum StorageStatus {
        VAR_1("1", "在库"),
        VAR_2("2", "已出库");

        private final String value;
        private final String name;

        StorageStatus(String value, String name) {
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

    /** 在架状态（eafc_box_status）：1 已上架，2 未上架 */
    public enum BoxStatus {
        /**
         * Here box status means shelved or not, and "1" means shelved. In the archive bill's box
         * status, "1" means not boxed, so the same code reads differently per entity.
         */
        VAR_1("1", "已上架"),
        VAR_2("2", "未上架");

        private final String value;
        private final String name;

        BoxStatus(String value, String name) {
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
}
