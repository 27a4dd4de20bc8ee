/*
 * Holds the codes of the storage-manage bill. Through FpyStoreTypeForm it also maps an out type to
 * the source application form and the field holding that application's number. Most enums carry
 * only a stored string, while the form map adds entity and field names and a lookup by value. DT
 * is resolved from the metadata cache once, when the class is first initialized.
 */
package kd.eafc.common.constant.store;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 出库管理（fpy_storage_manage）常量
 * <p>
 * 载体形态、库存状态、需归还的取值与出库申请（FpyStorageOutConstant）、入库单（FpyStorageInConstant）一致，
 * 这些字段在单据之间直接复制。
 * </p>
 */
public class FpyStorageManageConstant {

    /**
     * 出库管理的实体类型
     */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType("fpy_storage_manage");

    /**
     * 单据状态
     */
    public enum Billstatus {
        /** 待出库 */
        VAR_1("1"),
        /** 已出库 */
        VAR_2("2"),
        /** 已作废 */
        VAR_3("3");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 出库类型（只列出借阅，取值与 FpyStorageInConstant.FpyStoreType.VAR_4 相同）
     */
    public enum FpyStoreType {
        /** 借阅 */
        BORROW("4");

        /**
         * BORROW's "4" is the code of VAR_4 in FpyStoreTypeForm, so a borrow out type resolves
         * there to the borrow application.
         */
        private final String value;

        FpyStoreType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 出库类型对应的来源申请单：实体编码及保存申请编号（fpy_apply_no）的字段
     */
    public enum FpyStoreTypeForm {
        /** 出库申请 */
        VAR_1("1", "fpy_storage_out", "fpy_store_out_no"),
        /**
         * Codes 1 to 3 all point to the same storage-out form and number field; only code 4
         * reaches the borrow application.
         */
        VAR_2("2", "fpy_storage_out", "fpy_store_out_no"),
        VAR_3("3", "fpy_storage_out", "fpy_store_out_no"),
        /** 借阅申请 */
        VAR_4("4", "eafc_aruse_borrow_apply", "eafc_borrow_no");

        /**
         * Read only inside getEnumByValue; there is no getter for it.
         */
        private final String value;
        private final String entityName;
        private final String searchField;

        FpyStoreTypeForm(String value, String entityName, String searchField) {
            this.value = value;
            this.entityName = entityName;
            this.searchField = searchField;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getSearchField() {
            return searchField;
        }

        /**
         * 按出库类型取来源申请单；没有对应的类型时返回 null
         */
        public static FpyStoreTypeForm getEnumByValue(String value) {
            for (FpyStoreTypeForm item : values()) {
                // equals is called on the constant's value, so null or an unknown code such as "5"
                // returns null. "4" gives VAR_4, whose entity is eafc_aruse_borrow_apply and whose
                // field is eafc_borrow_no.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 明细库存状态
     */
    public enum FpyStorageStatus {
        /** 已出库 */
        VAR_2("2");

        private final String value;

        FpyStorageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 明细出库标记
     */
    public enum FpyStorageOutFlag {
        /** 已标记出库 */
        VAR_1("1"),
        /** 未标记出库 */
        VAR_2("2");

        /**
         * Not marked is its own code, "2", rather than an empty value.
         */
        private final String value;

        FpyStorageOutFlag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 底稿（原件）标识：VAR_1 时关联的原始单据同步标记为已出库
     */
    public enum FpyManuscript {
        /** 是 */
        VAR_1("1");

        private final String value;

        FpyManuscript(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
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

    /**
     * 载体形态
     */
    public enum FpyCarrierType {
        /** 卷盒 */
        VAR_1("1"),
        /** 案卷 */
        VAR_2("2"),
        /** 档案 */
        VAR_3("3");

        /**
         * Carrier codes 1 to 3 equal those of FpyStorageOutConstant.FpyCarrierType and
         * CarrierTypeFormId, so a stored code selects the carrier entity there.
         */
        private final String value;

        FpyCarrierType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
