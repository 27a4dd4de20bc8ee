/*
 * Maps the storage-out carrier codes to the entity and list form that hold each carrier, and gives
 * their localized names. CarrierTypeFormId looks up by code or by form id and falls back to NONE.
 * FpyCarrierType looks up by code and returns null when nothing matches.
 */
package kd.eafc.common.constant.store;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出库申请（fpy_storage_out）常量
 */
public class FpyStorageOutConstant {

    /**
     * 载体形态对应的载体实体及选择载体的列表表单
     */
    public enum CarrierTypeFormId {
        /** 卷盒 */
        BOX("1", "eafc_voucher_soft_box", "eafc_voucher_soft_box"),
        /** 案卷 */
        VOLUME("2", "eafc_volume", "eafc_volume"),
        /** 档案（档号级单据） */
        BILL("3", "eafc_base_bill", "eafc_base_bill"),
        /** 没有对应的载体形态：实体与表单均为 null */
        NONE(null, null, null);

        /**
         * type is null only for NONE, so no lookup by code ever returns NONE through a match; NONE
         * is reached only as the fallback.
         */
        private final String type;
        private final String entityName;
        private final String formId;

        CarrierTypeFormId(String type, String entityName, String formId) {
            this.type = type;
            this.entityName = entityName;
            this.formId = formId;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getFormId() {
            return formId;
        }

        /**
         * 按载体形态取值查找，找不到时返回 NONE（不返回 null）
         */
        public static CarrierTypeFormId getEnumByType(String carrierType) {
            if (carrierType != null) {
                for (CarrierTypeFormId item : values()) {
                    // equals is called on the argument, not on the constant, so NONE's null type
                    // is compared without error and never matches. "2" gives VOLUME, and "7" gives
                    // NONE.
                    if (carrierType.equals(item.type)) {
                        return item;
                    }
                }
            }
            return NONE;
        }

        /**
         * 按列表表单编码查找，找不到时返回 NONE（不返回 null）
         */
        public static CarrierTypeFormId getEnumByFormId(String formId) {
            if (formId != null) {
                for (CarrierTypeFormId item : values()) {
                    // Form id and entity name are the same string for every carrier, so passing an
                    // entity name finds the same constant: "eafc_volume" gives VOLUME.
                    if (formId.equals(item.formId)) {
                        return item;
                    }
                }
            }
            return NONE;
        }
    }

    /**
     * 载体形态
     */
    public enum FpyCarrierType {
        /** 卷盒 */
        VAR_1("1", "卷盒", "FpyStorageOutConstant_0"),
        /** 案卷 */
        VAR_2("2", "案卷", "FpyStorageOutConstant_1"),
        /** 档案 */
        VAR_3("3", "档案", "FpyStorageOutConstant_2");

        private final String value;
        private final String name;
        private final String resourceId;

        FpyCarrierType(String value, String name, String resourceId) {
            this.value = value;
            this.name = name;
            this.resourceId = resourceId;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            // On every call, looks up the localized text stored under resourceId in eafc-common,
            // using name as the default text.
            return ResManager.loadKDString(name, resourceId, "eafc-common");
        }

        /**
         * 按取值查找；没有对应的载体形态时返回 null
         */
        public static FpyCarrierType getEnumByValue(String value) {
            for (FpyCarrierType item : values()) {
                // Unlike CarrierTypeFormId, an unknown code returns null here, so the result must
                // be checked before getName is called.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 是否需归还
     */
    public enum FpyGiveback {
        /** 需归还 */
        VAR_1("1");

        private final String value;

        FpyGiveback(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
