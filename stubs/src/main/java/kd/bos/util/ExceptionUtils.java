/*
 * Stand-in for the platform's exception helpers.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Returns the stack trace that printStackTrace writes for a throwable, as one string.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
