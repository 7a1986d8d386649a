/*
 * Writes deploy messages both to the application log, prefixed with task, version and category,
 * and to T_LOG_DEPLOY on the log route keyed by task id. info, warn and error differ only in log
 * level and all share save.
 */
package kd.bos.service.upgrade.entity;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 部署日志：每一行写入 T_LOG_DEPLOY（按部署包 id 查询），同时写入日志
 */
public class DeployLog {
    private static final Log log = LogFactory.getLog(DeployLog.class);
    private static final String INSERT_SQL = "insert into T_LOG_DEPLOY (FID, FPACKAGEID, FCONTENT, FDATETIME) values (?, ?, ?, ?)";

    private DeployLog() {
    }

    public static void info(long taskId, String ver, DeployCategory category, String msg) {
        log.info(format(taskId, ver, category, msg));
        save(taskId, msg);
    }

    public static void warn(long taskId, String ver, DeployCategory category, String msg) {
        log.warn(format(taskId, ver, category, msg));
        save(taskId, msg);
    }

    public static void error(long taskId, String ver, DeployCategory category, String msg, Throwable e) {
        // A null throwable logs the message alone instead of passing null to the logger.
        if (e == null) {
            log.error(format(taskId, ver, category, msg));
        } else {
            log.error(format(taskId, ver, category, msg), e);
        }
        save(taskId, msg);
    }

    public static String getExceptionStackTraceMessage(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }

    private static String format(long taskId, String ver, DeployCategory category, String msg) {
        // E.g. taskId 5, ver 1.0 and category Package give "deploy taskId:5 ver:1.0
        // category:Package " followed by msg.
        return String.format("deploy taskId:%s ver:%s category:%s %s", taskId, ver, category, msg);
    }

    private static void save(long taskId, String msg) {
        // 日志不随部署事务回滚，轮询方随时可读
        try (TXHandle h = TX.notSupported()) {
            // Each row gets a new global id. Category and version reach only the logger, and a
            // null message is stored as "".
            Object[] params = new Object[]{DB.genGlobalLongId(), taskId, msg == null ? "" : msg, new Timestamp(System.currentTimeMillis())};
            DB.execute(DBRoute.log, INSERT_SQL, params);
        } catch (Exception e) {
            // The failure is logged and swallowed, so a logging problem never aborts the deploy
            // that called it.
            log.error("save deploy log failed, taskId:" + taskId, e);
        }
    }
}
