/*
 * Holds the volume's coded status values: stock, retention period, classification, physical state
 * and check state. Each enum pairs a stored string with a display name and maps a stored string
 * back through getEnumByValue, which returns null for unknown codes. Only the check-state lookup
 * maps a blank value to a default.
 */
package kd.eafc.common.constant.collect;

/**
 * 案卷（eafc_volume）常量
 */
public class EafcVolumeConstant {

    /**
     * The private constructor keeps the class from being instantiated; only the nested enums are
     * used.
     */
    private EafcVolumeConstant() {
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
                // Searches the two codes in order. Null or unknown input returns null, so the
                // caller must handle that before reading the name.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 保管期限（eafc_eafc_storage_period） */
    public enum EafcStoragePeriod {
        VAR_1("1", "永久"),
        VAR_2("2", "30年"),
        VAR_3("3", "10年");

        private final String value;
        private final String name;

        EafcStoragePeriod(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static EafcStoragePeriod getEnumByValue(String value) {
            for (EafcStoragePeriod item : values()) {
                // Period codes 1 to 3 and their names equal the archive bill's storage period, so
                // one stored value reads the same on both.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 密级（eafc_eafc_encrypt_type） */
    public enum EafcEncryptType {
        VAR_1("1", "公开"),
        VAR_2("2", "内部"),
        VAR_3("3", "秘密");

        private final String value;
        private final String name;

        EafcEncryptType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static EafcEncryptType getEnumByValue(String value) {
            for (EafcEncryptType item : values()) {
                // Uses the same search as the other lookups: "3" gives VAR_3, and "4" gives null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 实物状态（eafc_eafc_eafc_entity_status） */
    public enum EafcEafcEntityStatus {
        VAR_1("1", "无实物"),
        VAR_2("2", "待操作"),
        VAR_3("3", "已装盒");

        private final String value;
        private final String name;

        EafcEafcEntityStatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static EafcEafcEntityStatus getEnumByValue(String value) {
            for (EafcEafcEntityStatus item : values()) {
                // The entity-state codes and names equal those of the archive bill. An unknown
                // code returns null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 检测状态（eafc_eafc_check_status） */
    public enum EafcCheckStatus {
        VAR_1("1", "未检测"),
        VAR_2("2", "检测通过"),
        VAR_3("3", "检测不通过");

        private final String value;
        private final String name;

        EafcCheckStatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Unlike the other lookups in this file, a blank input is a valid state here. An unknown
         * code that is not blank still returns null.
         */
        public static EafcCheckStatus getEnumByValue(String value) {
            // A volume that holds no check status has not been checked.
            if (value == null || value.trim().isEmpty()) {
                return VAR_1;
            }
            // trim is used only for the blank test, and matching uses the value as given. So " 2"
            // with a leading space returns null, while "2" returns VAR_2.
            for (EafcCheckStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
