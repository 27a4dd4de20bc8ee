// Stand-in of the kd.bos platform: in-memory cache regions with expiry, one per region name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // Each region is a plain map inside this JVM, so entries are not shared between processes
        // and are lost on restart, unlike the platform's distributed cache.
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiry = new ConcurrentHashMap<>();

        private void purge(String key) {
            Long until = expiry.get(key);
            if (until != null && until < System.currentTimeMillis()) {
                values.remove(key);
                expiry.remove(key);
            }
        }

        @Override
        public synchronized long incrBy(String key, long delta) {
            purge(key);
            long value = values.containsKey(key) ? Long.parseLong(String.valueOf(values.get(key))) + delta : delta;
            values.put(key, value);
            return value;
        }

        @Override
        public synchronized void expireAfter(String key, int seconds) {
            expiry.put(key, System.currentTimeMillis() + seconds * 1000L);
        }

        @Override
        public synchronized String get(String key) {
            purge(key);
            Object value = values.get(key);
            return value == null ? null : String.valueOf(value);
        }

        @Override
        public synchronized void remove(String key) {
            values.remove(key);
            expiry.remove(key);
        }

        @Override
        public synchronized void put(String key, String value, int timeoutSeconds) {
            values.put(key, value);
            expireAfter(key, timeoutSeconds);
        }
    }
}
