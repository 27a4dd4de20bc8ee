/*
 * Holds a business id and the aggregation level read from a managed category row; only the level
 * is exposed.
 */
package kd.eafc.common.category;

/**
 * 业务的管理标准：分类设置中纳入管理的业务才有
 */
public class ManagementStandard {
    private final Long busId;
    private final String aggregLevel;

    public ManagementStandard(Long busId, String aggregLevel) {
        this.busId = busId;
        this.aggregLevel = aggregLevel;
    }

    /** 组卷层级（eafc_aggregation_level） */
    public String getAggregLevel() {
        return aggregLevel;
    }
}
