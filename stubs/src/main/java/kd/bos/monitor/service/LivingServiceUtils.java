/*
 * Stand-in for the platform's instance monitor: only this JVM is alive.
 */
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public final class LivingServiceUtils {
    private LivingServiceUtils() {
    }

    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
