/*
 * Builds the shelf on/off tab definitions for four business codes once, when the class loads, and
 * filters them per business by its paper management mode. Each business gets four DTOs in the
 * fixed order TAB1 to TAB4, and each lambda captures its business code. The box tabs re-read the
 * default category scheme every time their filters are requested. An instance sees these tabs only
 * when its menu types contain SHELF_ON_OFF.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.util.VolumeUtil;

/**
 * 树即页页面的页签定义。上下架管理（SHELF_ON_OFF）为每个业务（凭证 PZ、发票 FP、回单 HD、单据 DY）定义四个页签：
 * 1 待整理-文件（未装盒的档案单据），2 待上架（未上架的档案盒），3 已上架（已上架的档案盒），4 待整理-案卷（未装盒的案卷）。
 * 凭证的盒子页签按凭证与随凭证装盒（分类设置中不单独装盒）的发票、回单、单据过滤，与盒子列表所示一致
 */
public class TidyMenuTreeCategoryHelper {
    public static final String SHELF_ON_OFF = "SHELF_ON_OFF";

    private static final String TAB1 = "eafc_tabpageap1";
    private static final String TAB2 = "eafc_tabpageap2";
    private static final String TAB3 = "eafc_tabpageap3";
    private static final String TAB4 = "eafc_tabpageap4";
    private static final String BOX = "eafc_voucher_soft_box";

    /**
     * Filled only in the static block, in business-then-tab order, which getShelfOnOffEnumByBusNum
     * keeps.
     */
    private static final List<TidyMenuTreeCategoryDto> SHELF_ON_OFF_TABS = new ArrayList<>();

    static {
        for (String busNum : Arrays.asList("PZ", "FP", "HD", "DY")) {
            SHELF_ON_OFF_TABS.add(new TidyMenuTreeCategoryDto(busNum + "_TAB1", busNum, TAB1, "eafc_base_bill",
                () -> new QFilter[]{new QFilter("eafc_business.number", "=", busNum),
                    new QFilter("eafc_box_status", "=", "1")},
                Collections.emptySet(), Collections.emptySet()));
            boolean voucher = "PZ".equals(busNum);
            // Tab 2 (status not 1) hides the off-shelf buttons and shows the on-shelf ones; tab 3
            // (status 1) does the reverse and also hides eafc_addbox and tbldel.
            SHELF_ON_OFF_TABS.add(new TidyMenuTreeCategoryDto(busNum + "_TAB2", busNum, TAB2, BOX,
                () -> boxFilters(voucher, busNum, new QFilter("eafc_box_status", "!=", "1")),
                keys("eafc_offshelf", "eafc_scan_off"), keys("eafc_onshelf", "eafc_scan_on")));
            SHELF_ON_OFF_TABS.add(new TidyMenuTreeCategoryDto(busNum + "_TAB3", busNum, TAB3, BOX,
                () -> boxFilters(voucher, busNum, new QFilter("eafc_box_status", "=", "1")),
                keys("eafc_onshelf", "eafc_scan_on", "eafc_addbox", "tbldel"), keys("eafc_offshelf", "eafc_scan_off")));
            SHELF_ON_OFF_TABS.add(new TidyMenuTreeCategoryDto(busNum + "_TAB4", busNum, TAB4, "eafc_volume",
                () -> new QFilter[]{new QFilter("eafc_eafc_business.number", "=", busNum),
                    new QFilter("eafc_box", "=", 0L)},
                Collections.emptySet(), Collections.emptySet()));
        }
    }

    private final String[] menuTypes;

    /**
     * @param menuTypes 页签定义集，上下架管理为 {"SHELF_ON_OFF"}
     */
    public TidyMenuTreeCategoryHelper(String[] menuTypes) {
        this.menuTypes = menuTypes;
    }

    private static QFilter[] boxFilters(boolean voucher, String busNum, QFilter statusFilter) {
        // For PZ the business filter is an "in" over PZ plus every business boxed with vouchers;
        // other businesses match only their own code.
        return voucher ? new QFilter[]{statusFilter, new QFilter("eafc_business.number", "in", voucherBoxBusinesses())}
            : new QFilter[]{statusFilter, new QFilter("eafc_business.number", "=", busNum)};
    }

    private static List<String> voucherBoxBusinesses() {
        // Runs on every PZ box filter request, so a change to eafc_is_alone_box applies to the
        // next count or list. E.g. if only FP is set to box alone, the result is PZ, HD, DY.
        CategoryScheme scheme = new CategoryManagerHelper(null, null).defaultScheme();
        List<String> result = new ArrayList<>(Collections.singletonList("PZ"));
        for (String busNum : Arrays.asList("FP", "HD", "DY")) {
            if (!scheme.getCategoryDyObjByBusId((Long) VolumeUtil.getBusinessIdByNumber(busNum).get(0)).getBoolean("eafc_is_alone_box")) {
                result.add(busNum);
            }
        }
        return result;
    }

    private static Set<String> keys(String... keys) {
        return new LinkedHashSet<>(Arrays.asList(keys));
    }

    private List<TidyMenuTreeCategoryDto> definitions() {
        // Returns the shared list itself, not a copy; without SHELF_ON_OFF every lookup gets an
        // empty list or null.
        return Arrays.asList(menuTypes).contains(SHELF_ON_OFF) ? SHELF_ON_OFF_TABS : Collections.emptyList();
    }

    /**
     * 业务的页签，按页签顺序：按件管理的业务有待整理-文件，按卷管理的有待整理-案卷，两者都有待上架、已上架；
     * 没有页签定义的编码（如档案类型、分类节点）为空列表
     */
    public List<TidyMenuTreeCategoryDto> getShelfOnOffEnumByBusNum(String busNum) {
        // With mode VAR_2 a business keeps TAB1, TAB2 and TAB3; with VAR_1 it keeps TAB2, TAB3 and
        // TAB4; any other mode, including null, keeps only TAB2 and TAB3.
        String paperMode = CategoryManagerHelper.getPaperManageMode(busNum);
        List<TidyMenuTreeCategoryDto> result = new ArrayList<>();
        for (TidyMenuTreeCategoryDto dto : definitions()) {
            // An unknown code matches no DTO and gives an empty list.
            if (!dto.getBusNum().equals(busNum)) {
                continue;
            }
            if (TAB1.equals(dto.getTabKey()) && !EafcCategoryEditConstant.PaperManageMode.VAR_2.getValue().equals(paperMode)) {
                continue;
            }
            if (TAB4.equals(dto.getTabKey()) && !EafcCategoryEditConstant.PaperManageMode.VAR_1.getValue().equals(paperMode)) {
                continue;
            }
            result.add(dto);
        }
        return result;
    }

    /** 业务的某个页签；没有定义时为 null */
    public TidyMenuTreeCategoryDto getShelfOnOffEnumByTabKeyBusNum(String tabKey, String busNum) {
        // Ignores the paper mode, so it can return TAB1 or TAB4 for a business that
        // getShelfOnOffEnumByBusNum would not list.
        for (TidyMenuTreeCategoryDto dto : definitions()) {
            if (dto.getTabKey().equals(tabKey) && dto.getBusNum().equals(busNum)) {
                return dto;
            }
        }
        return null;
    }

    /** 按唯一名取上下架管理的页签；没有时为 null */
    public static TidyMenuTreeCategoryDto getShelfOnOffEnumByName(String name) {
        // Reads the static list directly, so it ignores any instance's menu types; names run from
        // PZ_TAB1 to DY_TAB4.
        for (TidyMenuTreeCategoryDto dto : SHELF_ON_OFF_TABS) {
            if (dto.getName().equals(name)) {
                return dto;
            }
        }
        return null;
    }
}
