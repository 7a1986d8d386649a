/*
 * Stand-in for the platform's log, over java.util.logging. Messages with {} placeholders take the
 * args in order; a Throwable as the last arg is logged with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void warn(String msg, Throwable e) {
        logger.log(Level.WARNING, msg, e);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }

    public void error(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && used < args.length) {
            sb.append(format, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.log(Level.SEVERE, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
