package kd.eafc.common.constant.base;

/**
 * 档案单据（eafc_base_bill）常量
 */
public class EafcBaseBillConstant {

    private EafcBaseBillConstant() {
    }

    /** 出库状态（fpy_storage_status） */
    public enum StockStatus {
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

    /** 实物状态（eafc_entity_status） */
    public enum EntityStatus {
        VAR_2("2", "待操作");

        private final String value;
        private final String name;

        EntityStatus(String value, String name) {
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

    /** 数据状态（eafc_data_stauts） */
    public enum DataStauts {
        VAR_4("4", "归档中"),
        VAR_5("5", "已归档");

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
}
