/*
 * Gives collection code two fixed facts: the category codes that are detail-only, and which
 * archive entity holds a business type's records. The entity is looked up in a static map, with
 * the archive bill entity as the fallback.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收集整理常量
 */
public class EafcCollectConstant {

    private EafcCollectConstant() {
    }

    /** 明细列表分类的分类编码：这些分类只列明细，不进整理、上下架的树 */
    public static final List<String> DETAIL_LIST = Collections.unmodifiableList(Arrays.asList("DETAIL_LIST"));

    /**
     * Filled once in the static block and never changed afterwards. Being private, it is read only
     * through getEntityMapByBusNum.
     */
    private static final Map<String, String> ENTITY_BY_BUS_NUM = new HashMap<>();

    static {
        ENTITY_BY_BUS_NUM.put("PZ", "eafc_voucher");
        ENTITY_BY_BUS_NUM.put("DY", "eafc_bill");
        ENTITY_BY_BUS_NUM.put("HD", "eafc_bank_receipt");
        ENTITY_BY_BUS_NUM.put("FP", "eafc_invoice");
    }

    /** 业务类型编码对应的档案实体；未知编码取档案单据 */
    public static String getEntityMapByBusNum(String busNum) {
        // getOrDefault covers unknown codes and null alike, since HashMap accepts a null key: "PZ"
        // gives eafc_voucher, while "XX" or null gives eafc_base_bill.
        return ENTITY_BY_BUS_NUM.getOrDefault(busNum, "eafc_base_bill");
    }
}
