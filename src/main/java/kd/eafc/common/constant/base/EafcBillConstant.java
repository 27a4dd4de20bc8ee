/*
 * Holds the one data-status code and the one box-status code used for the bill archive. Each is a
 * stored value plus a display name, with no lookup by value.
 */
package kd.eafc.common.constant.base;

/**
 * 单据档案（eafc_bill）常量
 */
public class EafcBillConstant {

    private EafcBillConstant() {
    }

    /** 数据状态（eafc_data_stauts） */
    public enum DataStauts {
        /**
         * Uses the same code "4" and name as the archive bill's data status VAR_4.
         */
        VAR_4("4", "归档中");

        private final String value;
        private final String name;

        DataStauts(String value, String name) {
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
         * Code "3" lies outside the archive bill's box-status codes "1" and "2".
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
