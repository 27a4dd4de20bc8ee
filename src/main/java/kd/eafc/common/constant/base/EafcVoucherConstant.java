/*
 * Holds the voucher archive's stock-status and box-status codes, one constant each, as a stored
 * value plus a display name.
 */
package kd.eafc.common.constant.base;

/**
 * 凭证档案（eafc_voucher）常量
 */
public class EafcVoucherConstant {

    private EafcVoucherConstant() {
    }

    /** 出库状态（eafc_stock_status） */
    public enum StockStatus {
        /**
         * Code "2" equals the "2" of the other stock-status enums, but this enum belongs to the
         * eafc_stock_status field.
         */
        VAR_2("2", "已出库");

        private final String value;
        private final String name;

        StockStatus(String value, String name) {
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

    /** 装盒状态（eafc_box_status） */
    public enum BoxStatus {
        /**
         * Box-status code "3" has no lookup by value, so a stored value can only be compared with
         * getValue().
         */
        VAR_3("3", "装箱中");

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
