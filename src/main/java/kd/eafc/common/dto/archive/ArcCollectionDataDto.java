/*
 * Collects a voucher's archive items in two lists, the vouchers and their related items, and joins
 * them on request.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证的关联档案收集结果
 */
public class ArcCollectionDataDto {
    /**
     * The getters return these live lists, so callers fill them by adding. The lists are created
     * empty and never replaced.
     */
    private final List<ArcBaseDto> voucherDtoList = new ArrayList<>();
    private final List<ArcBaseDto> relationDtoList = new ArrayList<>();

    public List<ArcBaseDto> getVoucherDtoList() {
        return voucherDtoList;
    }

    public List<ArcBaseDto> getRelationDtoList() {
        return relationDtoList;
    }

    /**
     * 凭证关联的档案项；withVouchers 为 true 时凭证本身排在最前
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean withVouchers) {
        // Builds a new list on each call, so changing the result leaves both source lists
        // untouched. Vouchers come first, then related items, each in insertion order.
        List<ArcBaseDto> result = new ArrayList<>();
        if (withVouchers) {
            result.addAll(voucherDtoList);
        }
        result.addAll(relationDtoList);
        return result;
    }
}
