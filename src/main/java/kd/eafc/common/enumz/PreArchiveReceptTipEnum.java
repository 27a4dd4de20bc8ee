/*
 * Lists the pre-archive receipt tabs, one per business code, each with a visibility flag;
 * getEnumByBusNum finds them by scanning all constants.
 */
package kd.eafc.common.enumz;

import java.util.ArrayList;
import java.util.List;

/**
 * 预归档接收的页签：业务与该业务的页签是否可见。报表没有纸质档案，它的页签不可见
 */
public enum PreArchiveReceptTipEnum {
    PZ_RECEPT("PZ", true),
    FP_RECEPT("FP", true),
    HD_RECEPT("HD", true),
    DY_RECEPT("DY", true),
    ZB_RECEPT("ZB", true),
    BB_RECEPT("BB", false);

    private final String busNum;
    private final boolean visible;

    PreArchiveReceptTipEnum(String busNum, boolean visible) {
        this.busNum = busNum;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** 业务的页签；没有时为空列表 */
    public static List<PreArchiveReceptTipEnum> getEnumByBusNum(String busNum) {
        List<PreArchiveReceptTipEnum> result = new ArrayList<>();
        for (PreArchiveReceptTipEnum item : values()) {
            // equals is called on the constant's own code, so a null argument matches nothing
            // instead of throwing; codes are unique here, so the list holds at most one entry.
            if (item.busNum.equals(busNum)) {
                result.add(item);
            }
        }
        return result;
    }
}
