/*
 * Holds the coded values of a message notice: delivery channel, send state and notice type. Each
 * is a stored value plus a display name, with no lookup by value.
 */
package kd.eafc.common.constant.store;

/**
 * 消息通知单（fpy_message_notice）常量
 */
public class FpyMessageNoticeConstant {

    /** 通知渠道 */
    public enum FpyNoticeChannel {
        VAR_1("1", "邮件"), VAR_2("2", "系统消息");

        private final String value;
        private final String name;

        FpyNoticeChannel(String value, String name) {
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

    /** 单据状态 */
    public enum Billstatus {
        /**
         * There are three send states. Codes "2" and "3" both record the outcome of a send, and
         * code "1" means none has happened yet.
         */
        VAR_1("1", "待发送"), VAR_2("2", "发送成功"), VAR_3("3", "发送失败");

        private final String value;
        private final String name;

        Billstatus(String value, String name) {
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

    /** 通知类型，与入库单的入库类型（FpyStorageInConstant.FpyStoreType）取值相同 */
    public enum FpyNoticeType {
        /**
         * Notice-type codes 1 to 4 equal FpyStorageInConstant.FpyStoreType codes 1 to 4, so a
         * storage-in type value can be stored as a notice type without conversion. Code "4" means
         * borrowing in both.
         */
        VAR_1("1", "出库归还"), VAR_2("2", "调阅归还"), VAR_3("3", "其他归还"), VAR_4("4", "借阅");

        private final String value;
        private final String name;

        FpyNoticeType(String value, String name) {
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
