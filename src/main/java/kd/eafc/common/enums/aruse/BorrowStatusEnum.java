/*
 * Maps each borrow status to the one-letter code getStatus returns; the codes run C through F in
 * declaration order.
 */
package kd.eafc.common.enums.aruse;

/**
 * 借阅申请（eafc_aruse_borrow_apply）与借阅管理（fpy_borrow_manage）的单据状态
 */
public enum BorrowStatusEnum {
    /** 已审核（借阅通过） */
    APPROVED("C"),
    /** 到期 */
    DUE("D"),
    /** 逾期 */
    OVERDUE("E"),
    /** 已归还 */
    RETURNED("F");

    private final String status;

    BorrowStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
