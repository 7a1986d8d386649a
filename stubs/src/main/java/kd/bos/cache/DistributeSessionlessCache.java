/*
 * Stand-in for the platform's distributed cache: an in-memory map shared by region, with
 * per-key expiry in seconds.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
