/*
 * Stand-in for the platform's instance identity: this JVM's id.
 */
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public final class Instance {
    private static final String ID = ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return ID;
    }
}
