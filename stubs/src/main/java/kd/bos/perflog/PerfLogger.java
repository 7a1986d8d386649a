/*
 * Stand-in for the platform's performance log: logs the cost.
 */
package kd.bos.perflog;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class PerfLogger {
    private static final Log log = LogFactory.getLog(PerfLogger.class);

    private PerfLogger() {
    }

    public static void logCost(String action, long cost, String detail) {
        log.info(String.format("perf %s cost %s ms %s", action, cost, detail == null ? "" : detail));
    }
}
