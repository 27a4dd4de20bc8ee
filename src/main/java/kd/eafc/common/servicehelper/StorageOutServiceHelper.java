/*
 * Hands out outbound batch numbers from a per-day counter kept in the distributed cache, so every
 * server draws from the same sequence.
 */
package kd.eafc.common.servicehelper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.util.DateUtils;

/**
 * 出库服务
 */
public class StorageOutServiceHelper {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 生成出库批次号：CK_ + yyyyMMdd + 当日四位流水
     */
    public static String getBatchNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy returns the value after adding 1, so the day's first call gets 1; the date in the
        // key starts a fresh counter each day.
        long incr = CACHE.incrBy("storeout:batch:no" + date, 1);
        // The expiry is reset on every call, so the key lives 24 hours after the day's last
        // number.
        CACHE.expireAfter("storeout:batch:no" + date, 24 * 60 * 60);
        // Example: the third call of a day gives CK_, the date and 0003; past 9999 the %04d field
        // widens to five digits.
        return String.format("CK_%s%04d", date, incr);
    }
}
