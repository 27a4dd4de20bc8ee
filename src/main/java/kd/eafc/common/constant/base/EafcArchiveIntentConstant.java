/*
 * Names the two kinds of archive that can be borrowed, each carrying the string stored in the
 * borrow-way field, which getValue reads.
 */
package kd.eafc.common.constant.base;

/**
 * 档案意图（借阅对象）常量
 */
public class EafcArchiveIntentConstant {

    /**
     * 档案类型：文件或案卷，与借阅方式 eafc_borrow_way 的 "1" 文件 / "2" 案卷对应
     */
    public enum ArchiveType {
        /** 文件（档号级单据） */
        FILE("1"),
        /** 案卷 */
        VOLUME("2");

        private final String value;

        ArchiveType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
