/*
 * Releases generated box codes by deleting each box's key from the shared distributed cache
 * region; a key is the prefix plus the box id, e.g. ARCHIVE_BOX_NUM_42.
 */
package kd.eafc.common.service.impl;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.service.ICustomArcMetaGen;

/**
 * 档案元数据生成：生成的盒编码按盒子缓存在分布式缓存中（区域 eafc_arc_meta_gen，键 ARCHIVE_BOX_NUM_盒id）
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {
    public static final String CACHE_REGION = "eafc_arc_meta_gen";
    public static final String BOX_NUM_KEY_PREFIX = "ARCHIVE_BOX_NUM_";

    @Override
    public void removeArchiveBoxNums(List<Long> boxIds) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
        // Keys are removed one by one; a null boxIds throws at the loop before any removal.
        for (Long boxId : boxIds) {
            cache.remove(BOX_NUM_KEY_PREFIX + boxId);
        }
    }
}
