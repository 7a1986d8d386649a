/*
 * Stand-in for the platform's cache HA policy; the in-process cache has nothing to replicate.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean mainFirst, boolean readFromSlave) {
    }
}
