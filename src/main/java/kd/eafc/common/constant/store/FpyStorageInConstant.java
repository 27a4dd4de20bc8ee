/*
 * Holds the codes of the storage-in bill: bill state, out type, stock state, recall state, detail
 * flag and return flag, plus the bill's entity type. Each enum carries only its stored string
 * behind getValue, and its names appear only in comments, so values are compared as strings. DT is
 * resolved from the metadata cache once, when the class is first initialized.
 */
package kd.eafc.common.constant.store;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 入库单（fpy_storage_in）常量
 * <p>
 * 入库单由出库管理生成，出库类型、需归还的取值与 FpyStorageManageConstant 相同；
 * 库存状态与卷盒、案卷、档号级单据的 fpy_storage_status 共用一套取值。
 * </p>
 */
public class FpyStorageInConstant {

    /**
     * 入库单的实体类型
     */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType("fpy_storage_in");

    /**
     * 单据状态
     */
    public enum Billstatus {
        /** 待入库 */
        VAR_1("1"),
        /** 已入库 */
        VAR_2("2"),
        /** 已到期（仍待入库） */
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
     * 出库类型，与消息通知的通知类型取值相同
     */
    public enum FpyStoreType {
        /**
         * Codes 1 to 3 have no name here. Only "4" is marked as borrowing, the same code as
         * FpyStorageManageConstant.FpyStoreType.BORROW.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        /** 借阅 */
        VAR_4("4");

        private final String value;

        FpyStoreType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 库存状态
     */
    public enum FpyStorageStatus {
        /** 在库 */
        VAR_1("1"),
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
     * 催还通知发送状态
     */
    public enum FpyRecallStatus {
        /** 未发送（或发送失败） */
        VAR_1("1"),
        /** 已发送 */
        VAR_2("2");

        /**
         * A failed send shares code "1" with one that was never sent, so "1" alone cannot tell
         * whether a send was tried.
         */
        private final String value;

        FpyRecallStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 明细入库标记
     */
    public enum FpyStorageInFlag {
        /** 待入库 */
        VAR_1("1");

        /**
         * Only the waiting flag "1" is named; no other detail flag has a constant.
         */
        private final String value;

        FpyStorageInFlag(String value) {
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
}
