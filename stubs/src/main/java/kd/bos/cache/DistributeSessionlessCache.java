// Stand-in of the kd.bos platform: a distributed cache region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    long incrBy(String key, long delta);

    void expireAfter(String key, int seconds);

    String get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
