/*
 * Groups the coded values of the archive bill's status fields, each enum pairing a stored string
 * with a display name. getValue gives the string to store. For the stock, entity, storage-period
 * and encryption enums, getEnumByValue turns a stored string back into a constant. Box status and
 * data status have no such lookup.
 */
package kd.eafc.common.constant.base;

/**
 * 档案单据（eafc_base_bill）常量
 */
public class EafcBaseBillConstant {

    /**
     * The private constructor keeps the class from being instantiated; it only holds nested enums.
     */
    private EafcBaseBillConstant() {
    }

    /** 出库状态（fpy_storage_status） */
    public enum StockStatus {
        VAR_1("1", "在库"),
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

        public static StockStatus getEnumByValue(String value) {
            for (StockStatus item : values()) {
                // equals is called on the constant's own value, so a null argument fails to match
                // without a check. Null or an unknown code such as "9" returns null, and "2"
                // returns VAR_2.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 实物状态（eafc_entity_status） */
    public enum EntityStatus {
        VAR_1("1", "无实物"),
        VAR_2("2", "待操作"),
        VAR_3("3", "已装盒");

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

        public static EntityStatus getEnumByValue(String value) {
            for (EntityStatus item : values()) {
                // Uses the same linear search as the stock lookup: "3" gives VAR_3, and any code
                // outside 1 to 3 gives null, so the result must be checked before use.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 装盒状态（eafc_box_status）：1 未装盒 */
    public enum BoxStatus {
        /**
         * This enum has no lookup by value, only getValue and getName.
         */
        VAR_1("1", "未装盒"),
        VAR_2("2", "已装盒");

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

    /** 保管期限（eafc_storage_period） */
    public enum StoragePeriod {
        VAR_1("1", "永久"),
        VAR_2("2", "30年"),
        VAR_3("3", "10年");

        private final String value;
        private final String name;

        StoragePeriod(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static StoragePeriod getEnumByValue(String value) {
            for (StoragePeriod item : values()) {
                // Only "1", "2" and "3" resolve; an empty, null or unknown period code returns
                // null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 密级（eafc_encrypt_type） */
    public enum EncryptType {
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密");

        private final String value;
        private final String name;

        EncryptType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static EncryptType getEnumByValue(String value) {
            for (EncryptType item : values()) {
                // "3" gives VAR_3, while "4", an empty string or null gives null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 数据状态（eafc_data_stauts） */
    public enum DataStauts {
        /**
         * Data status lists only the codes "4" and "5" and has no lookup by value.
         */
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
