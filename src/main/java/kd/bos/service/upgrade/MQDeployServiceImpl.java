/*
 * Accepts deployment requests as maps with a "type" and a nested "params" map and turns them into
 * DeployParam objects through convertDeployParam. Depending on the action and the static flags,
 * the work goes to a thread pool, to DeployPublisher, or runs in the calling thread. deployDM is
 * the core path: it loads a package into a temporary directory, reads its datamodel XML into a
 * DeployInfo, deploys each app through a DeplayDataModelBase, then writes version and deploy
 * records. Callers poll progress through excuteStatus, getStatus, getLogs and getRebuildResult,
 * which combine the stored FRESULT, DeployState values and instance liveness probes. System
 * properties, re-read when ConfigurationUtil reports a change, decide zip handling and whether
 * pools or the message queue are used.
 */
package kd.bos.service.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.bind.JAXBException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.db.tx.TXImplicitHint;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dlock.DLock;
import kd.bos.entity.DBVersion;
import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metagray.MetaGrayService;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.perflog.PerfLogger;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.service.CloudAppMappingDictionary;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.upgrade.after.DeployPackageServiceImpl;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.deploy.DeplayDataModelBase;
import kd.bos.service.upgrade.deploy.DeployDataModel;
import kd.bos.service.upgrade.deploy.TransKSQLModel;
import kd.bos.service.upgrade.deploy.UndoDataModel;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.process.PreUpgradeRunnable;
import kd.bos.servicehelper.util.FileCheckUtil;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;

/**
 * Each public entry point builds its own result map. The static fields are the only state shared
 * between calls and threads: the configuration flags, the two executors and the download lock.
 */
public class MQDeployServiceImpl implements MQDeployService {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Log log = LogFactory.getLog(MQDeployServiceImpl.class);
    /**
     * Table name checked in deploySql before the version table is created and filled.
     */
    private static final String T_BAS_SQLVERSION = "T_BAS_SQLVERSION";
    private static final String DEPLOY_PROGRESS = "deploy_progress";
    /**
     * Holds the key name for DeployState's resend marker; excuteStatus and getRebuildResult treat
     * a stored "1" as "picked up again" and report state 3.
     */
    public static final String DEPLOY_RESEND_STATE = "deploy_resend_state";
    /**
     * The account id is appended to this prefix in updateSystemState, so each account keeps its
     * own system-state value in the shared cache.
     */
    public static final String DEPLOY_SYSTEM_UPGRADE_STATE = "bos_deploy_cache_system_upgrade_state";
    /**
     * Timeout passed with the "bos_deploy_cache_upgradedeployinfo" marker in deployMC's "upgrade"
     * action. While the marker holds "1", repeated requests skip DeployInfo.upgradeData10.
     */
    public static final int CACHE_TIMEOUT = 3600;
    private static final String STATUS = "status";
    private static final String BOS_DEPLOY_CACHE = "bos_deploy_cache_";
    private static final String LOGID = "logid";
    private static final String ERROR = "error";
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String ERROR_INFO = "errorInfo";
    private static final String STATE = "state";
    private static final String MESSAGE = "message";
    private static final String PARAMS = "params";
    private static final String APPGROUP = "appGroup";
    private static final String DMURL = "dmurl";
    private static final String DMURLS = "dmurls";
    private static final String TASKID = "taskid";
    private static final String UNZIP = "unzip";
    private static final String ISUNDO = "isUndo";
    private static final String ISLOCAL = "isLocal";
    private static final String IS_TRANS_SQL_ONLY = "transSqlOnly";
    private static final String DBROUTE = "dbroute: ";
    /**
     * Resource project name passed as the third argument of every ResManager.loadKDString call in
     * this class.
     */
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String PRODUCT_NUMBER = "productNumber：";
    /**
     * 当JVM中"kd.deployapi.execdeprecatedmethod"配置项为true时，允许调用已废弃的方法
     */
    public static final String EXEC_DEPRECATEDMETHOD = "kd.deployapi.execdeprecatedmethod";
    /**
     * Compared with URI.getScheme() in downloadStreamFileInner. Only an exact "https" match takes
     * the TLS branch, and only an exact "http" match sets the GET method explicitly.
     */
    private static String SCHEME_HTTPS = "https";
    private static String SCHEME_HTTP = "http";
    /**
     * Request key read in convertDeployParam. Only a non-blank value that Boolean.parseBoolean
     * accepts as "true" marks the package as a big-table package.
     */
    private static String BIG_TABLE_PACK = "bigTablePack";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";

    private static final String MC_SERVER_URL = "mc.server.url";

    /**
     * Property key for forceUnZip. When true, downloadFile ignores the md5 cache directory and
     * deployDM's finally block always deletes the temp directory.
     */
    private static String deploy_dm_forceunzip = "deploy.dm.forceunzip";
    private static boolean forceUnZip = false;
    /**
     * Property key for deployZip. When true, deployDM always downloads the zip, even if the
     * request asked for the unzip/clone path.
     */
    private static String deploy_dm_zip = "deploy.dm.zip";
    private static boolean deployZip = false;
    /**
     * Property key for publishThread. True (the default) runs deploy and rebuild tasks on es;
     * false sends them through DeployPublisher instead.
     */
    private static String deploy_publish_thread = "deploy.publish.thread";
    private static boolean publishThread = true;
    /**
     * Property key for afterPublishThread, the same switch as publishThread but applied only to
     * DeployPackageMC.
     */
    private static String deploy_after_publish_thread = "deploy.after.publish.thread";
    private static boolean afterPublishThread = true;
    /**
     * Core sizes for the two executors. They are read once in the static block and have no change
     * listener, so a new value needs a restart.
     */
    private static String deploy_thread_core = "deploy.thread.core";
    private static int deployThreadCore = 6;
    private static String deploy_after_thread_core = "deploy.after.thread.core";
    private static int deAfterThreadCore = 3;
    /**
     * Number of attempts in downloadStreamFile. Each failed attempt is logged as a warning before
     * the next one, with no pause in between.
     */
    private static int DOWNLOAD_TIMES = 10;

    private static final String REBUILD_INSTANCE_ID = "rebuild_instance_id";
    static {
        // 是否强制解压
        forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip));
        // Boolean.parseBoolean turns a missing property into false, so forceUnZip starts off
        // unless set. The listener re-reads the same property whenever ConfigurationUtil reports a
        // change to that key.
        ConfigurationUtil.observeChange(deploy_dm_forceunzip, configurationChangeEvent -> forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip)));

        // 是否使用zip文件方式
        deployZip = Boolean.parseBoolean(System.getProperty(deploy_dm_zip));
        ConfigurationUtil.observeChange(deploy_dm_zip, configurationChangeEvent -> deployZip = Boolean.parseBoolean(System.getProperty(deploy_dm_zip)));

        // 启用线程池
        publishThread = Boolean.parseBoolean(System.getProperty(deploy_publish_thread, "true"));
        // Unlike the zip flags, this one defaults to "true", so thread-pool mode is on unless the
        // property is explicitly set to something other than "true".
        ConfigurationUtil.observeChange(deploy_publish_thread, configurationChangeEvent -> publishThread = Boolean.parseBoolean(System.getProperty(deploy_publish_thread, "true")));

        // 启用线程池
        afterPublishThread = Boolean.parseBoolean(System.getProperty(deploy_after_publish_thread, "true"));
        ConfigurationUtil.observeChange(deploy_after_publish_thread, configurationChangeEvent -> afterPublishThread = Boolean.parseBoolean(System.getProperty(deploy_after_publish_thread, "true")));

        // 线程池核心线程数
        deployThreadCore = Integer.parseInt(System.getProperty(deploy_thread_core, "6"));
        deAfterThreadCore = Integer.parseInt(System.getProperty(deploy_after_thread_core, "3"));
    }
    /**
     * Static initialisers run in the order they are written, so this pool is created after the
     * static block has read deployThreadCore. Moving this line above the block would build the
     * pool with the default 6. It runs deploys, rebuilds, async gray tasks and the
     * PRE_UPGRADE/UPGRADE phases.
     */
    protected static ExecutorService es = ThreadPools.newExecutorService("MQDeployServiceImpl-Thread", deployThreadCore);

    /**
     * Second pool, sized by deAfterThreadCore. It runs DeployPackageMC work and the PREPARE,
     * COMPLETED, PRE_UPGRADE_COMPLETED and UPGRADE_BEFORE phases of deployPreUpgrade.
     */
    private static ExecutorService dpAfterEs = ThreadPools.newExecutorService("MQDeployServiceImpl-After-Thread", deAfterThreadCore);

    /**
     * Monitor for downloadFile. All instances of this class share it, so in one JVM only one
     * package download or unzip runs at a time, even when several deploys run in es.
     */
    private static Object lockObj = new Object();

    /**
     * Each call fetches the distributed sessionless cache from the common factory with a null
     * region and a DistributeCacheHAPolicy(true, true). Callers put and get plain string values.
     */
    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * The query takes FRESULT for the task from t_bas_deployinfo through ExpReturnResult, which
     * yields "" when no row exists. A blank value means still running or ended without a record.
     * Otherwise the number is returned as status, and 5 (success with warnings, as set by
     * deployDM) is reported as 1 plus "warn"=true. Example: FRESULT "5" gives {status:1,
     * warn:true}, and "0" gives {status:0}.
     */
    public Map<String, Object> excuteStatus(long taskid) {
        Object[] params = new Object[1];
        params[0] = taskid;
        String sql = "select FRESULT from t_bas_deployinfo where FID = ?";
        String result = DB.query(DBRoute.meta, sql, params, new ExpReturnResult());
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isBlank(result)) {
            // 失败或者进行中
            DeployState deployState = new DeployState(taskid);
            map.put("status", 2);
            map.put("progress", deployState.getPropgress());
            String resendState = deployState.getDeployResendState();
            //部署中的数据被重新消费
            if (StringUtils.isNotBlank(resendState) && "1".equals(resendState)) {
                map.put("status", 3);
                log.warn(String.format("taskid %s 已被重新消费，原微服务可能被重启。", taskid));
            }

            //检查微服务实例是否存活
            String instanceId = deployState.getDeployInstanceId();
            if (!isAlive(taskid, instanceId)) {
                log.warn(String.format("taskid %s 微服务实例 %s 存活性检查为不存活可能被重启。", taskid, instanceId));
                map.put("status", 2);
            }

        } else {
            // The non-blank FRESULT must be numeric; Integer.parseInt throws on any other text.
            int res = Integer.parseInt(result);
            if (res == 5) {
                res = 1;
                map.put("warn", true);
            }
            map.put("status", res);
        }
        return map;
    }

    /**
     * Batch form of excuteStatus for the "bp" action. One IN query reads every stored FRESULT.
     * Tasks with no row are grouped by the instance id in DeployState so each instance is probed
     * only once. The reply has the shape {"status": {taskId: code}}.
     */
    public Map<String, Object> getStatus(List<String> taskIdList) {
        Map<String, Object> status = new HashMap<>(taskIdList.size());
        //待验活的部署任务Map。K：微服务实例ID；V：多个部署任务ID
        Map<String, List<String>> executionMap = new HashMap<>(taskIdList.size());
        Object[] ids = new Object[taskIdList.size()];
        for (int i = 0; i < taskIdList.size(); i++) {
            // Long.parseLong throws on a non-numeric id, which fails the whole batch.
            ids[i] = Long.parseLong(taskIdList.get(i));
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select FID,FRESULT from t_bas_deployinfo where ");
        sqlBuilder.appendIn("FID", ids);
        // Keys are String.valueOf of the parsed id, so lookups by the caller's string only match
        // canonical decimals. For example "0012" is stored as "12", so get("0012") finds nothing
        // and that task is treated as having no row.
        Map<String, Object> resultMap = DB.query(DBRoute.meta, sqlBuilder, rs -> {
            Map<String, Object> idMap = new HashMap<>(16);
            while (rs.next()) {
                long id = rs.getLong(1);
                String result = rs.getString(2);
                idMap.put(String.valueOf(id), Integer.parseInt(result));
            }
            return idMap;
        });
        //入库为空表明部署未结束
        for (String taskId : taskIdList) {
            Object res = resultMap.get(taskId);
            //未入库
            if (res == null) {
                DeployState deployState = new DeployState(Long.parseLong(taskId));
                String deployInstanceId = deployState.getDeployInstanceId();
                //有实例id还有存活性检查机会
                if (StringUtils.isNotBlank(deployInstanceId)) {
                    executionMap.computeIfAbsent(deployInstanceId, k -> new ArrayList<>()).add(taskId);
                } else {
                    resultMap.put(taskId, 2);
                }
            }
        }
        //待验活的实例ID
        executionMap.forEach((id, taskIds) -> {
            // 还存活
            if (isAlive(id)) {
                taskIds.forEach(taskId -> resultMap.put(taskId, 2));
            } else {
                String message = String.format(ResManager.loadKDString("taskId:%1$s,实例id:%2$s，检测为不存活", "MQDeployServiceImpl_69",BOS_MSERVICE_FORM), taskIds, id);
                logInfo(message, "getStatus");
                taskIds.forEach(taskId -> resultMap.put(taskId, 2));
            }
        });
        status.put("status", resultMap);
        return status;
    }


    /**
     * Returns log rows for the package whose FID is greater than logid, in FID order, through
     * ExpReturnMap. The returned "logid" is the highest FID read, or the input logid when there
     * are none, so a poller passes it back to get only new lines. Example: logid 0 with rows 101
     * and 102 returns logid 102; the next call with 102 returns an empty content list and logid
     * 102.
     */
    public Map<String, Object> getLogs(long taskid, long logid) {

        Object[] params = new Object[2];
        params[0] = taskid;
        params[1] = logid;
        String sql = "select FID, FCONTENT, FDATETIME from T_LOG_DEPLOY where FPACKAGEID = ? and FID > ? ORDER BY FID";
        Map<String, Object> result = DB.query(DBRoute.log, sql, params, new ExpReturnMap(logid));

        log.info(String.format("getLogs taskid %s logid %s maxid %s", taskid, logid, result.get("logid")));

        return result;
    }

    /**
     * 检查实例是否存活，最多5次
     *
     * @param taskid
     * @param instanceId
     * @see LivingServiceUtils
     */
    private boolean isAlive(long taskid, final String instanceId) {
        // Starts as true so a blank instance id is reported alive and skips probing. Tasks that
        // never recorded an instance are therefore never marked dead here.
        boolean isAlive = true;
        if (StringUtils.isBlank(instanceId)) {
            return isAlive;
        }
        // Up to five probes, with a 500 ms sleep after each failed one, including the last. A dead
        // instance therefore costs about 2.5 s before false is returned. An interrupted sleep is
        // logged and the loop continues.
        for (int i = 0; i < 5; i++) {
            isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
            if (isAlive) {
                break;
            }
            log.info(String.format("taskId %s 实例Id：%s 第 %s 次检测为不存活...", taskid, instanceId, i + 1));
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return isAlive;
    }

    /**
     * 检查实例是否存活，最多5次
     *
     * @param instanceId 实例ID
     * @see LivingServiceUtils
     */
    private boolean isAlive(final String instanceId) {
        // Same probe loop as the task-aware overload: blank id counts as alive, at most five tries
        // with 500 ms pauses. The difference is that failures are logged through logInfo with a
        // localized message instead of naming the task.
        boolean isAlive = true;
        if (StringUtils.isBlank(instanceId)) {
            return isAlive;
        }
        for (int i = 0; i < 5; i++) {
            isAlive = LivingServiceUtils.isInstanceAlive(instanceId);
            if (isAlive) {
                break;
            }
            final String message = String.format(ResManager.loadKDString("实例Id：%1$s 第 %2$s 次检测为不存活...", "MQDeployServiceImpl_70", BOS_MSERVICE_FORM), instanceId, i + 1);
            logInfo(message, "isAlive");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return isAlive;
    }


    /**
     * Shortcut for a full-package deploy: empty appIds (every app in the package) and category 0.
     */
    protected String deployDM(long taskId, String ver, String dmUrl) {
        return deployDM(taskId, ver, dmUrl, "", 0);
    }

    private String deployDM(long taskId, String fullVer, String dmUrl, String appIds, int category) {
        // The single-space product number, name and isv and the null relyOn are passed as-is.
        // getVerInfo then chooses the version strategy from that product number.
        DeployParam param = new DeployParam(taskId, fullVer, dmUrl, appIds, " ", " ", " ", null, category);
        return deployDM(param);
    }

    /**
     * Main deploy routine, run by DeployRunnable, by AppDeploy and by message consumers. It
     * records the instance, picks the version strategy and data model, checks versions, makes sure
     * the deploy tables exist, fetches the package, deploys its apps, saves version and deploy
     * records, then removes the temp directory. The stored result is '1' (success), '0' (failure)
     * or '5' (success with warnings). The return value is always the DeployResult as JSON.
     */
    protected String deployDM(DeployParam param) {

        DeployResult result = new DeployResult();
        long taskId = param.getTaskId();
        String fullVer = param.getFullVer();
        String appGroup = param.getAppGroup();

        String instanceId = Instance.getInstanceId();
        // 记录实例ID，用于升级任务后台存活性检查
        DeployState dp = new DeployState(taskId);
        dp.setDeployInstanceId(instanceId);

        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("当前升级包开始执行，执行的服务实例为：%s", "MQDeployServiceImpl_48", BOS_MSERVICE_FORM), instanceId));

        DeployLog.info(taskId, fullVer, DeployCategory.Package,  "begin - check dataCenter version");

        DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);

        //产品编码为空，待兼容使用标准版本
        AbsractVersion verInfo = getVerInfo(param);

        //当前ver
        final String dbVer = verInfo.getVer();
        boolean transSqlOnly = param.isTransSqlOnly();
        // Either the request flag or the system property "deploy.transSqlOnly" set to "true" turns
        // on SQL-translation-only mode.
        if (!transSqlOnly) {
            transSqlOnly = "true".equals(System.getProperty("deploy.transSqlOnly"));
        }
        DeplayDataModelBase dataModel;
        // The first match wins: undo beats translation. For example, isUndo=true together with
        // transSqlOnly=true gives UndoDataModel.
        if (param.isUndo()) {
            dataModel = new UndoDataModel();
        } else if (transSqlOnly) {
            dataModel = new TransKSQLModel(param.getTempDir());
        } else {
            dataModel = new DeployDataModel();
        }
        dataModel.setBigTablePack(param.isBigTablePack());
        //灰度发布包标识
        if (StringUtils.isNotBlank(appGroup)) {
            dataModel.setAppGroup(appGroup);
        }
        dataModel.setDeployState(dp);
        dataModel.setLocaleId(param.getLocaleId());
        // A failed version or dependency check records an error deploy info and returns before any
        // download. No temp directory exists yet, and no timing is logged.
        if (!dataModel.checkVer(verInfo)) {
            final String msg = String.format(ResManager.loadKDString("当前版本检查或依赖版检查失败，fullVer:%1$s, dbVer: %2$s, relyOn:%3$s ", "MQDeployServiceImpl_0",BOS_MSERVICE_FORM), fullVer, dbVer, param.getRelyOn());
            result.addError(msg);
            DeployLog.info(taskId, fullVer, DeployCategory.Package, msg);
            DeployPackageInfo.saveErrorDeployInfo(taskId, fullVer, null);
            return SerializationUtils.toJsonString(result);
        }
        File tempFile = null;
        DeployInfo packageInfo = null;
        // 记录部署开始的时间
        long actionStartTimeStamp = System.currentTimeMillis();
        try {
            //解析升级包内容

            if (!isExistField()) {
                // 按租户加分布式锁，保证部署记录表只被检查创建一次
                DLock lock = DLock.create("bos/deploy/createdeployinfo" + RequestContext.get().getAccountId()).fastMode();
                try {
                    if (lock.tryLock()) {
                        try {
                            checkTable(taskId, fullVer);
                        } catch (Exception e) {
                            // Table-creation errors are wrapped with the package id and full stack
                            // trace, and the outer catch turns them into a failed deploy.
                            throw new KDException(e, BosErrorCode.bOS, new Object[]{String.format(ResManager.loadKDString("部署数据模型创建表失败(包id:%1$s)，错误信息：%2$s", "MQDeployServiceImpl_1",BOS_MSERVICE_FORM), taskId, ExceptionUtils.getExceptionStackTraceMessage(e))});
                        }
                    } else {
                        lock.lock();
                    }
                } finally {
                    lock.unlock();
                }
            }
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "begin - create temp dir");
            // Fetch choice: deployZip forces the zip download. Otherwise isUnzip uses
            // DownloadDir.cloneFile and logs how long it took. Any other case downloads the zip.
            if (deployZip) {
                tempFile = downloadFile(param, result);
            } else {
                if (param.isUnzip()) {
                    long start = System.currentTimeMillis();
                    tempFile = DownloadDir.cloneFile(param);
                    long end = System.currentTimeMillis();
                    DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("本次拉取文件目录耗时：%s", "MQDeployServiceImpl_2", BOS_MSERVICE_FORM), end - start));
                } else {
                    tempFile = downloadFile(param, result);
                }
            }

            // appIds are trimmed, lower-cased and split on commas, so " FI,GL " becomes
            // ["fi","gl"]. An empty string still splits into one empty element, which is why the
            // branch below also tests the raw getAppIds value.
            String[] appids = param.getAppIds().trim().toLowerCase().split(",");

            DeployLog.info(taskId, fullVer, DeployCategory.Package, "begin - read deploy info.");
            // Reads <tempDir>/datamodel. The result becomes the package record whose app map
            // drives the loops below.
            packageInfo = readDeployInfo(taskId, fullVer, param.getIsv(), tempFile, param.isUndo());
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "end - read deploy info.");
            packageInfo.setProductNumber(param.getProductNumber());
            //先设置为成功,后续如果遇到失败的修改状态
            packageInfo.setResult('1');

            //本次部署是否为大表刷库包
            if (param.isBigTablePack()) {
                packageInfo.setDescription("big table pack");
            }
            int deployedCount = 0;
            // Selective deploy: an appid missing from the package marks the package '0' and
            // records an error, but the loop goes on with the remaining ids.
            if (appids.length > 0 && StringUtils.isNotEmpty(param.getAppIds())) {

                for (String appid : appids) {

                    DeployAppInfo appInfo = packageInfo.getApp().get(appid);
                    if (appInfo == null) {
                        packageInfo.setResult('0');
                        result.addError(String.format(ResManager.loadKDString("部署包中不存在appid:%s的应用。", "MQDeployServiceImpl_3",BOS_MSERVICE_FORM), appid));
                        DeployLog.error(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("部署包中不存在appid:%s的应用。", "MQDeployServiceImpl_3",BOS_MSERVICE_FORM), appid), null);
                        continue;
                    }
                    deployByAppId(dataModel, appInfo, result, param.getCategory(),fullVer);

                    // 升级前清除i18N缓存
                    String localeId = param.getLocaleId();
                    if (StringUtils.isNotBlank(localeId) && !"zh_CN".equals(localeId)) {
                        MetadataResourceFactory.getResourceProvider().clearResBundleCache(appInfo.getName(), Lang.from(localeId).getLocale());
                        if (appInfo.getMetaFileList() != null && !appInfo.getMetaFileList().isEmpty()) {
                            MetadataResourceFactory.getResourceProvider().clearResDBCache(appInfo.getName());
                        }
                    }
                    deployedCount++;
                }
            } else {
                // Full deploy: every app in the package is deployed in the iteration order of
                // getApp().
                deployedCount = packageInfo.getApp().size();
                for (DeployAppInfo appInfo : packageInfo.getApp().values()) {
                    deployByAppId(dataModel, appInfo, result, param.getCategory(),fullVer);

                    // 升级前清除i18N缓存
                    String localeId = param.getLocaleId();
                    if (StringUtils.isNotBlank(localeId) && !"zh_CN".equals(localeId)) {
                        MetadataResourceFactory.getResourceProvider().clearResBundleCache(appInfo.getName(), Lang.from(localeId).getLocale());
                        if (appInfo.getMetaFileList() != null && !appInfo.getMetaFileList().isEmpty()) {
                            MetadataResourceFactory.getResourceProvider().clearResDBCache(appInfo.getName());
                        }
                    }
                }
            }
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "result error size is:" + result.getError().size());
            // Any error that deployByAppId added to DeployResult fails the whole package, even if
            // other apps succeeded.
            if (result.getError().size() > 0) {
                packageInfo.setResult('0');
            }
            // finish is called here before the version save. The finally block calls it again so
            // that failure paths also finish the state.
            dp.finish();
            //修改元数据版本信息
            if (packageInfo.getResult() == '1' && !transSqlOnly) {
                try {
                    saveVerInfo(packageInfo, verInfo, appGroup);
                    DeployLog.info(taskId, fullVer, DeployCategory.Package, taskId + " update version finish!");
                } catch (Exception e) {
                    packageInfo.setResult('5');
                    String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
                    DeployLog.warn(taskId, fullVer, DeployCategory.Package, taskId + " update version fail!, stacktrace:" + stackMsg);
                }
            }
            // Warnings only downgrade a successful package, to '5'. A package already at '0' stays
            // '0'.
            if (packageInfo.getResult() == '1' && result.getWarn().size() > 0) {
                packageInfo.setResult('5');
                DeployLog.warn(taskId, fullVer, DeployCategory.Package, taskId + " update warn !!!");

            }
            DeployPackageInfo.saveDeployPackageInfo(packageInfo, packageInfo.getClass());
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("save deployinfo %s finish!", packageInfo.getId()));

            DeployLog.info(taskId, fullVer, DeployCategory.Package, "packageInfo result is:" + packageInfo.getResult());

        } catch (Throwable e) {
            String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
            DeployLog.error(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("deploy error.堆栈%s", "MQDeployServiceImpl_4",BOS_MSERVICE_FORM), stackMsg), e);
            result.addError(e.getMessage());
            // 存储异常结果
            DeployPackageInfo.saveErrorDeployInfo(taskId, fullVer, packageInfo);
        } finally {
            dp.finish();
            if (tempFile != null) {
                try {
                    // The condition reduces to forceUnZip, isUnzip, or a blank md5. A zip download
                    // kept under a non-blank md5 directory survives so a later downloadFile with
                    // the same md5 can reuse it. Example: isUnzip false, md5 "a1b2", forceUnZip
                    // false means the directory is kept.
                    if (forceUnZip || param.isUnzip() || (!param.isUnzip() && StringUtils.isBlank(param.getDmSecret()))) {
                        deleteFile(tempFile);
                        DeployLog.info(taskId, fullVer, DeployCategory.Package, "deploy delete temp file finish!");
                    }

                } catch (Exception e) {
                    String msg = String.format("deploy error: tempfile %s delete failed!", tempFile.getName());
                    result.addError(msg);
                    DeployLog.error(taskId, fullVer, DeployCategory.Package, msg, e);
                }

            }
        }

        long actionCost = System.currentTimeMillis() - actionStartTimeStamp;
        PerfLogger.logCost("formAction", actionCost, null);

        return SerializationUtils.toJsonString(result);
    }

    /**
     * Deploys one app through the chosen data model inside a TXImplicitHint created with false,
     * which closes when the call returns. In translation-only mode it returns before saving app
     * info, so those runs leave no app records. IOExceptions propagate to deployDM's catch and
     * fail the package.
     */
    private void deployByAppId(DeplayDataModelBase dataModel, DeployAppInfo appInfo, DeployResult result, int category,String fullVer)
            throws IOException {

        // 禁止在此方法中开启事务
        try (TXImplicitHint hint = TXImplicitHint.newHint(false)) {
            dataModel.deployByAppId(appInfo, result, category);
        }
        // 仅转换SQL时不保存部署信息
        if (dataModel instanceof TransKSQLModel) {
            return;
        }
        DeployPackageInfo.saveDeployInfo(appInfo, appInfo.getClass());
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, "save deploy app info finish!");
    }




    /**
     * Used by the "reduceVer" action to write a lower version. It builds its own version object
     * from the package's product number, using the same rules as getVerInfo, and then writes gray
     * or app versions the same way saveVerInfo does.
     */
    private void lowerVerInfo(DeployInfo packageInfo, String appGroup) {
        String fullVer = packageInfo.getFullVer();

        boolean isGray = false;
        if(StringUtils.isNotBlank(appGroup)){
            isGray = true;
        }
        // The DeployParam carries only fullVer and productNumber, because saveVer and the app
        // updates need nothing else from it.
        DeployParam param = new DeployParam();
        param.setFullVer(fullVer);
        AbsractVersion version = null;
        final String productNumber = packageInfo.getProductNumber();
        param.setProductNumber(productNumber);
        //产品编码为空，待兼容使用标准版本
        if (StringUtils.isBlank(productNumber)) {
            version = new StandardVersion(param);
        } else if (StandardVersion.BIZ_NUMBER.equalsIgnoreCase(productNumber) || StandardVersion.BOS_NUMBER.equalsIgnoreCase(productNumber)) {
            version = new StandardVersion(param);
        } else {
            version = new IndustryVersion(param);
        }


        // saveVer and the per-app writes run inside one try-with-resources handle. An exception
        // from either reaches the catch, which marks the package '0', logs it and rethrows as
        // KDException.
        try (TXHandle h = TX.required()) {
            version.getDeployParam().setFullVer(fullVer);
            version.saveVer();
            //修改定制版本信息
            if(isGray){
                saveGrayVersion(packageInfo,fullVer, appGroup);
            }
            else {
                saveAppVersion(packageInfo,fullVer);
            }
        } catch (Exception e) {
            packageInfo.setResult('0');
            final String msg =  String.format("update ver error ! error stack: %s ", ExceptionUtils.getExceptionStackTraceMessage(e));
            DeployLog.error(packageInfo.getId(), fullVer, DeployCategory.Package, msg, e);
            throw new KDException(e, BosErrorCode.bOS, new Object[]{"update ver error ! error message:" + e.getMessage()});
        }
    }


    /**
     * Writes the version through the same AbsractVersion used by checkVer. A non-blank appGroup
     * sends the app rows to the gray tables instead of T_BAS_APPVERSION. After the write, the
     * IndustryVersionService cache for the product number and isv is cleared. An exception skips
     * that clearing because it is rethrown.
     */
    private void saveVerInfo(DeployInfo packageInfo, AbsractVersion verInfo, String appGroup) {

        String fullVer = packageInfo.getFullVer();

        boolean isGray = false;
        if(StringUtils.isNotBlank(appGroup)){
            isGray = true;
        }
        try (TXHandle h = TX.required()) {
            verInfo.getDeployParam().setFullVer(fullVer);
            verInfo.saveVer();
            //修改定制版本信息
            if(isGray){
                saveGrayVersion(packageInfo,fullVer,appGroup);
            }
            else {
                saveAppVersion(packageInfo,fullVer);
            }
        } catch (Exception e) {
            packageInfo.setResult('0');
            final String msg =  String.format("update ver error ! error stack: %s ", ExceptionUtils.getExceptionStackTraceMessage(e));
            DeployLog.error(packageInfo.getId(), fullVer, DeployCategory.Package, msg, e);
            throw new KDException(e, BosErrorCode.bOS, new Object[]{"update ver error ! error message:" + e.getMessage()});
        }
        IndustryVersionService.clearCache(packageInfo.getProductNumber(), packageInfo.getIsv());
    }

    private void saveGrayVersion(DeployInfo packageInfo, String fullVer,String appGroup) {
        // The GrayInfo is created with release status "0" and the package's execution time. It is
        // saved even when no app succeeded, in which case the app list is empty.
        GrayInfo grayInfo = new GrayInfo();
        grayInfo.setAppGroup(appGroup);
        grayInfo.setVer(fullVer);
        grayInfo.setCreateTime(packageInfo.getExecTime());
        grayInfo.setReleaseStatus("0");
        List<GrayAppInfo> list = new ArrayList<>();
        for(Map.Entry<String, DeployAppInfo> entry :  packageInfo.getApp().entrySet()){
            // Only apps whose result is 1 get a gray app record. Each record gets a new id from
            // genGlobalLongId and the package iteration.
            if (entry.getValue().getResult()!=1){
                continue;
            }
            String appId = entry.getKey();
            GrayAppInfo gai = new GrayAppInfo();
            gai.setId(DB.genGlobalLongId());
            gai.setAppId(appId);
            gai.setAppGroup(appGroup);
            gai.setVersion(fullVer);
            gai.setIteration(packageInfo.getIteration());
            list.add(gai);
        }
        MetaGrayService mgs = new MetaGrayService();
        // The GrayInfo is saved first and the per-app rows after it, through a single
        // MetaGrayService.
        mgs.saveGrayInfo(grayInfo);
        mgs.saveGrayAppInfo(list);

    }

    /**
     * For each app whose result is 1, the old T_BAS_APPVERSION rows for that app are deleted and
     * one new row is inserted, so the table keeps a single version row per app.
     * T_META_BIZAPP.FVERSION for the app number is then set to fullVer. Apps that failed keep
     * their previous version rows.
     */
    private void saveAppVersion(DeployInfo packageInfo, String fullVer) {
        String insAppVerSql = "insert into T_BAS_APPVERSION (FID, FAPPID, FITERATION, FUPGRADETIME, FDBVERSION) values(?, ?, ?, getdate(), ?);";
        String updAppVerSql = "update T_META_BIZAPP set FVERSION = ? where FNUMBER = ?;";
        for(Map.Entry<String, DeployAppInfo> entry : packageInfo.getApp().entrySet()){
            // 若部署失败, 则不更新应用版本信息
            if (entry.getValue().getResult()!=1){
                continue;
            }
            String appId = entry.getKey();
            // 删除旧的应用版本信息
            Object[] appIds = new Object[1];
            appIds[0] = appId;
            DB.execute(DBRoute.meta,"delete from T_BAS_APPVERSION where FAPPID = ? ;", appIds);
            Object[] insAppParams = new Object[4];
            insAppParams[0] = DB.genGlobalLongId();
            insAppParams[1] = appId;
            insAppParams[2] = packageInfo.getIteration();
            insAppParams[3] = fullVer;
            DB.execute(DBRoute.meta,insAppVerSql, insAppParams);
            Object[] updBizAppParams = new Object[2];
            updBizAppParams[0] = fullVer;
            updBizAppParams[1] = appId;
            DB.execute(DBRoute.meta,updAppVerSql, updBizAppParams);
        }
    }

    /**
     * Runs only under the account lock in deployDM. upgradeData10 is called when any deploy table
     * was just created, or when DeployScriptInfo.checkTableCount() returns true, which the log
     * text ties to T_BAS_DEPLOYINFODETAIL having no history.
     */
    private void checkTable(long taskid, String fullver) {
        DeployLog.info(taskid, fullver, DeployCategory.Package, "check table");
        boolean isCreateTable = checkCreateTables();

        if(isCreateTable){
            DeployLog.info(taskid, fullver, DeployCategory.Package, "create table finish");
            DeployInfo.upgradeData10();
            DeployLog.info(taskid, fullver, DeployCategory.Package, "upgrade history table finish");

        }
        else if(DeployScriptInfo.checkTableCount()){
            DeployLog.info(taskid, fullver, DeployCategory.Package, "T_BAS_DEPLOYINFODETAIL has no history");
            DeployInfo.upgradeData10();
            DeployLog.info(taskid, fullver, DeployCategory.Package, "upgrade history table finish");
        }
    }

    private boolean checkCreateTables() {
        // Each check runs before the OR, so all three tables are created even when the first
        // reports true. Writing the three calls directly inside || would skip the later ones.
        final boolean deploy = DeployInfo.checkCreateTable();
        final boolean deployApp = DeployAppInfo.checkCreateTable();
        final boolean deployScript = DeployScriptInfo.checkCreateTable();
        return deploy || deployApp || deployScript;
    }

    /**
     * Points XmlFileHandler at <tempFile>/datamodel with the isv and undo flags, and returns the
     * DeployInfo it builds. Parse errors propagate to deployDM.
     */
    private DeployInfo readDeployInfo(long taskId, String fullVer, String isv, File tempFile, boolean isUndo) throws Exception {


        // xml元数据处理工具
        Path unZipFilePath = Paths.get(tempFile.getPath(), "datamodel");
        XmlFileHandler xmlDMHandler = new XmlFileHandler(taskId, fullVer);
        xmlDMHandler.setIsv(isv);
        xmlDMHandler.setUndo(isUndo);
        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("begin - read xml : %s", unZipFilePath.toString()));
        xmlDMHandler.readXml(unZipFilePath.toString());
        return xmlDMHandler.getDeployInfo();
    }

    private File downloadFile(DeployParam param, DeployResult result) {
        String dmSecret = param.getDmSecret();
        long taskId = param.getTaskId();
        String fullVer = param.getFullVer();
        File tempFile = null;
        // Everything runs under lockObj. A local package goes to downloadFromLocal. A non-blank
        // md5 without forceUnZip uses a directory named after the md5 under java.io.tmpdir. Any
        // other case gets a fresh timestamped directory.
        synchronized (lockObj) {
            //本地模式
            if (param.isLocal()) {
                return downloadFromLocal(param, result);
            }

            if (StringUtils.isNotBlank(dmSecret) && !forceUnZip) {

                // 是否已经存在，已经存在，则不需要再重新下载
                File baseDir = new File(cleanString(System.getProperty("java.io.tmpdir").replace("../","#")));
                dmSecret = cleanString(dmSecret.replace("../","#"));
                tempFile = new File(baseDir, dmSecret);
                DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("temp dir. path:%s dmSecret%s", tempFile.getPath(), dmSecret));
                File datamodel = new File(tempFile, "datamodel/datamodel.xml");
                // Both the directory and datamodel/datamodel.xml must exist for reuse. A directory
                // left by a broken unzip without that file is downloaded into again, because
                // createTempDirMD5 returns an existing directory unchanged.
                if (!tempFile.exists() || !datamodel.exists()) {
                    tempFile = createTempDirMD5(tempFile);
                    downloadStreamFile(taskId, fullVer, param.getDmUrl(), result, tempFile);
                }
            } else {
                tempFile = createTempDir();
                downloadStreamFile(taskId, fullVer, param.getDmUrl(), result, tempFile);
            }
            return tempFile;
        }
    }

    /**
     * In local mode dmUrl is a file system path to a zip. It is opened and unzipped into a new
     * temp directory without retries. On failure the directory is deleted and a KDException
     * carrying the message and stack trace is thrown.
     */
    private File downloadFromLocal(DeployParam param, DeployResult result) {
        long taskId = param.getTaskId();
        String fullVer = param.getFullVer();
        String dmUrl = param.getDmUrl();
        File tempFile = createTempDir();
        Path dmPath = Paths.get(dmUrl);

        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("begin - local unzip package, url : %s", dmUrl));
        try (InputStream ins = Files.newInputStream(dmPath)) {
            Path target = tempFile.toPath();
            unZipFile(param.getTaskId(), param.getFullVer(), ins, target.toString());
            return tempFile;
        } catch (Exception e) {
            String msg =  String.format("deploy downloadFromLocal faild  -- error:%s -- Stack:%s ", e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e));
            if (tempFile.exists()) {
                deleteFile(tempFile);
            }
            throw new KDException(e, BosErrorCode.bOS, new Object[]{msg, e});
        }
    }

    /**
     * Up to DOWNLOAD_TIMES attempts, each writing into the same directory and overwriting files
     * from an earlier partial attempt. When all attempts fail, the directory is deleted and a
     * KDException is thrown, so the method only ever returns true.
     */
    private boolean downloadStreamFile(long taskId, String fullVer, String dmUrl, DeployResult result, File tempFile) {
        boolean success = false;
        // 下载失败时重试，最多DOWNLOAD_TIMES次
        for (int i = 1; i <= DOWNLOAD_TIMES; i++) {
            success = downloadStreamFileInner(taskId, fullVer, dmUrl, result, tempFile, i);
            if (success)
                break;
        }

        if (success)
            return success;

        // 解析失败情况下删除临时文件
        if (tempFile.exists()) {
            deleteFile(tempFile);
        }
        throw new KDException(BosErrorCode.bOS, new Object[]{String.format("download DM zip fail with retry %d times", DOWNLOAD_TIMES)});
    }


    /**
     * One download attempt; times is used only in log text. Every failure, including a failure to
     * close the stream, returns false, which makes the caller retry even if the unzip itself had
     * finished.
     */
    private boolean downloadStreamFileInner(long taskId, String fullVer, String dmUrl, DeployResult result, File tempFile, int times) {

        boolean success = true;
        InputStream ins = null;
        try {
            long start = System.currentTimeMillis();
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("begin - download zip package, times:%d, url : %s", times, dmUrl));
            URL url = new URL(dmUrl);
            URI uri = new URI(dmUrl);
            if (SCHEME_HTTPS.equals(uri.getScheme())) {
                // The TLS context is initialised with null key and trust managers, so the JVM
                // defaults apply. The connection uses CustomSSLSocketFactory around it.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, new SecureRandom());
                HttpsURLConnection htpscon = (HttpsURLConnection) url.openConnection();
                htpscon.setSSLSocketFactory(new CustomSSLSocketFactory(sslContext.getSocketFactory()));
                // This also replaces the default SSL socket factory for every later
                // HttpsURLConnection in the JVM, not only this download.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                htpscon.setRequestMethod("GET");
                htpscon.setDoOutput(true);
                htpscon.setDoInput(true);
                htpscon.setUseCaches(false);
                // Connect and read timeouts are 20 000 ms each; a stalled read fails the attempt
                // and triggers the next retry.
                htpscon.setConnectTimeout(20000);
                htpscon.setReadTimeout(20000);
                ins = htpscon.getInputStream();
            } else {
                // Non-https URLs, including file: or jar: ones, use the plain URLConnection. The
                // cast to HttpURLConnection happens only for an exact "http" scheme.
                URLConnection htpcon = url.openConnection();
                htpcon.setDoOutput(true);
                htpcon.setDoInput(true);
                htpcon.setUseCaches(false);
                htpcon.setConnectTimeout(20000);
                htpcon.setReadTimeout(20000);
                if (SCHEME_HTTP.equals(uri.getScheme())) {
                    ((HttpURLConnection) htpcon).setRequestMethod("GET");
                }
                ins = htpcon.getInputStream();
            }
            Path target = tempFile.toPath();
            unZipFile(taskId, fullVer, ins, target.toString());
            long end = System.currentTimeMillis();
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("end - download zip package, taskid: %1$s zip url:%2$s 下载耗时：%3$s", "MQDeployServiceImpl_20", BOS_MSERVICE_FORM), taskId, dmUrl, end - start));
        } catch (Exception e) {
            success = false;
            String msg =  String.format("deploy downloadStreamFile faild  -- error:%s -- Stack:%s ", e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e));
            DeployLog.warn(taskId, fullVer, DeployCategory.Package, msg);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    success = false;
                    String msg = String.format("deploy downloadStreamFile close faild  -- error:%s -- Stack:%s ",e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e));
                    log.error(msg, e);
                }
            }
        }
        return success;
    }


    private void unZipFile(long taskId, String fullVer, InputStream ins, String zipPath) throws IOException {
        // A null stream is only logged and returns normally, leaving the target directory empty.
        if (ins == null) {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, "InputStream is null");
            return;
        }
        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("begin unZipFile to Path : %s", zipPath));
        long start = System.currentTimeMillis();
        // 检测嵌套zip炸弹
        FileCheckUtil.DetectionResult detectionResult = FileCheckUtil.detectNestedZipBomb(ins);
        if (!detectionResult.isSuccess()) {
            throw new KDBizException(detectionResult.getMessage());
        }
        // 更新ins
        ins = detectionResult.getStream();
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(ins))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Directory entries lose their trailing slash, so "datamodel/" becomes
                // "datamodel". The path goes through cleanString before mkdirs.
                if (entry.isDirectory()) {
                    String name = entry.getName();
                    name = name.substring(0, name.length() - 1);

                    File entryFile = new File(cleanString((zipPath + File.separatorChar + name).replace("../","#")));
                    entryFile.mkdirs();
                    continue;
                }

                // File entries have backslashes turned into '/' before "../" is replaced by '#'
                // and cleanString runs. Example: "datamodel\a.xml" under "/tmp/x" becomes
                // "/tmp/x/datamodel/a.xml". Missing parent directories are created.
                String childPath = zipPath + File.separator + entry.getName();
                childPath = childPath.replace("\\", "/");
                File child = new File(cleanString(childPath.replace("../","#")));
                if (!child.getParentFile().exists()) {
                    child.getParentFile().mkdirs();
                }
                // Copies the entry in 1 KB chunks until read returns -1, then closes the entry so
                // getNextEntry can move on. Write errors are rethrown unchanged.
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(child))) {
                    int n = 0;
                    byte[] buf = new byte[1024];
                    while ((n = zipIn.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    zipIn.closeEntry();
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        long end = System.currentTimeMillis();
        DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("unZipFile end url:%1$s 解压耗时：%2$s", "MQDeployServiceImpl_21", BOS_MSERVICE_FORM), zipPath, end - start));
    }

    /** begin: 临时目录操作代码 */
    protected static File createTempDir() {
        // The base name is the current millisecond count plus "-", so the first directory tried is
        // "<millis>-0".
        return createTempDir(System.currentTimeMillis() + "-");
    }

    protected static File createTempDir(String baseName) {
        File baseDir = new File(cleanString(System.getProperty("java.io.tmpdir").replace("../","#")));

        // mkdir fails when the name already exists, so the first free suffix from 0 to 9999 is
        // used. After 10 000 failures an IllegalStateException names the range that was tried.
        for (int counter = 0; counter < 10000; counter++) {
            File tempDir = new File(baseDir, baseName + counter);
            if (tempDir.mkdir()) {
                return tempDir;
            }
        }
        throw new IllegalStateException("Failed to create directory within "
            + 10000 + " attempts (tried "
            + baseName + "0 to " + baseName + (10000 - 1) + ')');
    }

    /**
     * Synchronized on the class, so two deploys with the same md5 cannot both create the
     * directory. An existing directory is returned as is. mkdir creates only the last level, so
     * the parent must already exist.
     */
    protected synchronized static File createTempDirMD5(File tempDir) {
        if (tempDir.exists()) {
            return tempDir;
        }
        if (tempDir.mkdir()) {
            return tempDir;
        }
        throw new IllegalStateException("Failed to create directory.");
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete removes only empty
     * directories. The delete results are not checked.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * 元数据重建
     * @param taskid
     * @param ver
     * @param apps
     */
    public void rebuildApps(long taskid, String ver, String apps) {
        Map<String, Object> appsMap = new HashMap<>();
        boolean success = true;
        // Rebuild status is "2" while running, "1" when the result JSON has been stored, and "0"
        // after an exception. getRebuildResult reads these values.
        DeployState dp = new DeployState(taskid);
        try {
            dp.setDeployRebuildStatus("2");
            DeployLog.info(taskid, ver, DeployCategory.Package, String.format("begin rebuild taskId %s apps %s", taskid, apps));
            List<String> rebuidAppParams = Arrays.asList(apps.split(","));
            MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
            Map<String, Object> result = metadataService.rebuildByApps(true, rebuidAppParams);
            List<Map<String, Object>> appInfoList = new ArrayList<>(10);
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
                // An app fails when its "failed" entry is a non-empty list. Example:
                // {fi:{failed:[x], count:3}} gives fi success false and overall success false.
                if ((appResult.get(FAILED) != null && ((List) appResult.get(FAILED)).size() > 0)) {
                    success = false;
                    map.put(SUCCESS, false);
                    map.put("successInfo", appResult.get(SUCCESS));
                    map.put(ERROR_INFO, appResult.get(FAILED));
                } else {
                    map.put(SUCCESS, true);
                    map.put("successInfo", appResult.get(SUCCESS));
                }
                map.put("appId", entry.getKey());
                map.put("count", appResult.get("count"));
                appInfoList.add(map);
            }
            // An empty result from rebuildByApps counts as failure even though no app reported an
            // error.
            if (result.isEmpty()) {
                success = false;
            }
            appsMap.put(SUCCESS, success);
            appsMap.put("rebuildInfo", appInfoList);
            // The second argument asks fastjson for pretty-printed output. The string is stored
            // as-is for getRebuildResult.
            String resString = JSON.toJSONString(appsMap, true);
            dp.setDeployRebuildResult(resString);
            dp.setDeployRebuildStatus("1");
            DeployLog.info(taskid, ver, DeployCategory.Package, String.format("rebuild taskId %s apps %s", taskid, apps));
            DeployLog.info(taskid, ver, DeployCategory.Package, resString);
        } catch (Exception e) {
            // No result JSON is written on this path, so getRebuildResult returns status 0 with a
            // blank or missing result.
            dp.setDeployRebuildStatus("0");
            DeployLog.error(taskid, ver, DeployCategory.Package, String.format(ResManager.loadKDString("重建元数据失败！taskId %1$s ERR:%2$s", "MQDeployServiceImpl_23",BOS_MSERVICE_FORM), taskid, e.getMessage()), e);
        }
    }

    /**
     * 获取重建元数据结果
     * @param taskid
     * @return
     */
    public Map<String, Object> getRebuildResult(long taskid) {
        Map<String, Object> result = new HashMap<>();
        // The state defaults to 2 (running). A resend marker of "1" returns state 3 with an empty
        // result at once. A blank stored status keeps 2, and any other value is parsed as an int.
        int state = 2;// 默认执行中
        String rebuildRet = "";
        try {
            if (StringUtils.isBlank(taskid)) {
                state = 0;
                log.warn(String.format("获取重建元数据结果的taskId为空 taskId %s ", taskid));
            } else {
                DeployState ds = new DeployState(taskid);
                String resendState = ds.getDeployResendState();
                //重建中的数据被重新消费
                if (StringUtils.isNotBlank(resendState) && "1".equals(resendState)) {
                    result.put(STATE, 3);
                    result.put("result", rebuildRet);
                    log.warn(String.format("taskid %s 已被重新消费，原微服务可能被重启。", taskid));
                    return result;
                }
                String stateStr = ds.getDeployRebuildStatus();
                state = StringUtils.isBlank(stateStr) ? state : Integer.parseInt(stateStr);
                rebuildRet = ds.getDeployRebuildResult();
            }
        } catch (Exception e) {
            // Reading failures, such as a non-numeric stored status, report state 0 with the error
            // text in place of the result.
            state = 0;// 失败
            rebuildRet = String.format(ResManager.loadKDString("读取重建元数据结果失败!taskId %1$s ERR:%2$s", "MQDeployServiceImpl_24",BOS_MSERVICE_FORM), taskid, e.getMessage());
            log.error(rebuildRet, e);
        }
        result.put(STATE, state);
        result.put("result", rebuildRet);
        return result;
    }

    /**
     * Main request dispatcher. The action comes from "type": u, l, p, bp, s, upgrade,
     * state/getState, releaseGray, stopGray, dropGrayBackTable and reduceVer. strategy
     * "preUpgrade" hands the whole request to deployPreUpgrade. Only some comparisons ignore case:
     * "upgrade", "state" and "getState" must match exactly. The reply is {success, message?,
     * data}.
     */
    public Map<String, Object> deployMC(Map<String, Object> params) {
        log.info("接收到请求，params:" + SerializationUtils.toJsonString(params));
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> mapRetInfo = new HashMap<>(16);
        boolean success = true;
        Object type = params.get("type");
        String strategy = (String) params.get("strategy");
        if (type != null) {
            Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
            if (param == null) {
                result.put("success", false);
                result.put("message", ResManager.loadKDString("请求格式非法，未找到params", "MQDeployServiceImpl_25",BOS_MSERVICE_FORM));
                return result;
            } else if (StringUtils.isNotBlank(strategy) && "preUpgrade".equals(strategy)) {
                return deployPreUpgrade(params);
            } else {
                String action = (String) type;
                if (action.equalsIgnoreCase("u")) {
                    String dmUrl = (String) param.get("dmurl");
                    String ver = (String) param.get("ver");
                    String fullVer = ver;
                    ver = formatFullVer(ver);
                    param.put("ver", ver);

                    // 生成taskId返回
                    long id = DB.genGlobalLongId();
                    mapRetInfo.put("taskid", id);
                    mapRetInfo.put("progress", 0);
                    // taskId用于放到消息队列中
                    param.put("id", id);
                    DeployParam deployParam = convertDeployParam(param, id);
                    String uid = (String) param.get("uid");
                    deployParam.setInnerFullVer(fullVer);
                    // A failed DmCheckUtils check returns early, without "data" and without the
                    // task id.
                    if (!DmCheckUtils.checkDmParam(deployParam, uid)) {
                        result.put("success", false);
                        result.put("message", String.format(ResManager.loadKDString("taskId:%1$s ,参数校验失败", "MQDeployServiceImpl_64",BOS_MSERVICE_FORM), id));
                        return result;
                    }
                    DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, "end - check DM param.");

                    // 放入线程池执行或投递到消息队列
                    if (publishThread) {
                        DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin Deploy runnable! dmUrl:%s", id, dmUrl));
                        // The RequestContext is captured here on the request thread so
                        // DeployRunnable can install it on the worker. A rejected submission is
                        // caught, success becomes false, and the message is reported.
                        try {
                            es.execute(new DeployRunnable(RequestContext.get(), deployParam));
                        } catch (Exception e) {
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            String msg =  String.format(ResManager.loadKDString("taskId:%1$s ,投入线程池异常，可能是线程数已满，堆栈：%2$s", "MQDeployServiceImpl_49",BOS_MSERVICE_FORM), id, stack);
                            DeployLog.error(id, ver, DeployCategory.Package, msg, e);
                            success = false;
                            result.put("message", msg);
                        }
                    } else {
                        DeployLog.info(id, ver, DeployCategory.Package, String.format(ResManager.loadKDString("taskId:%1$s begin Deploy publish! dmUrl:%2$s", "MQDeployServiceImpl_52", BOS_MSERVICE_FORM), id, dmUrl));
                        try {
                            // Message-queue mode. A send failure is reported the same way as a
                            // pool rejection, and the generated task id is still in data.
                            DeployPublisher.sendMessage(deployParam);
                        } catch (Exception e) {
                            String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            String msg =  String.format(ResManager.loadKDString("taskId:%1$s ,投入消息队列异常，请检查RabbitMQ，堆栈：%2$s", "MQDeployServiceImpl_51",BOS_MSERVICE_FORM), id, stack);
                            DeployLog.error(id, ver, DeployCategory.Package, msg, e);
                            success = false;
                            result.put("message", msg);
                        }
                    }
                    DeployLog.info(id, ver, DeployCategory.Package, String.format(ResManager.loadKDString("taskId:%1$s end Deploy publish! dmUrl:%2$s", "MQDeployServiceImpl_58", BOS_MSERVICE_FORM), id, dmUrl));
                } else if (action.equalsIgnoreCase("l")) {
                    Object taskid = param.get(TASKID);
                    Object logid = param.get(LOGID);
                    if (taskid != null && logid != null) {
                        long task = Long.parseLong((String) taskid);
                        long logIdValue = Long.parseLong((String) logid);
                        mapRetInfo = getLogs(task, logIdValue);
                    }
                } else if (action.equalsIgnoreCase("p")) {
                    Object taskid = param.get(TASKID);
                    Object logid = param.get(LOGID);
                    if (taskid != null && logid != null) {
                        long task = Long.parseLong((String) taskid);
                        long logIdValue = Long.parseLong((String) logid);
                        mapRetInfo = excuteStatus(task);
                    }
                } else if (action.equalsIgnoreCase("bp")) {
                    Object taskId = param.get(TASKID);
                    // "bp" expects the task ids as a non-empty list of strings; any other shape
                    // fails the request.
                    if (taskId instanceof List && !((List<?>) taskId).isEmpty()) {
                        List<String> taskIdList = (List<String>) taskId;
                        mapRetInfo = getStatus(taskIdList);
                    } else {
                        success = false;
                        result.put(MESSAGE, "taskId cannot be empty");
                    }
                } else if (action.equalsIgnoreCase("s")) {
                    Object taskid = param.get(TASKID);
                    Object logid = param.get(LOGID);
                    if (taskid != null && logid != null) {
                        long task = Long.parseLong((String) taskid);
                        long logIdValue = Long.parseLong((String) logid);
                        mapRetInfo = getLogs(task, logIdValue);
                        mapRetInfo.putAll(excuteStatus(task));
                    }
                } else if ("upgrade".equals(action)) {
                    // 元数据版本
                    DistributeSessionlessCache cache = getCache();
                    String upgradeState = (String) cache.get("bos_deploy_cache_upgradedeployinfo");
                    if (upgradeState == null || "0".equals(upgradeState)) {
                        cache.put("bos_deploy_cache_upgradedeployinfo", "1", CACHE_TIMEOUT);

                        log.info("begin upgradeData");
                        // 升级记录表
                        DeployInfo.upgradeData10();
                        mapRetInfo.put("msg", ResManager.loadKDString("数据升级已完成,请勿重复刷新页面。", "MQDeployServiceImpl_26",BOS_MSERVICE_FORM));
                    } else {
                        mapRetInfo.put("msg", ResManager.loadKDString("数据升级已完成，请勿重复刷新页面。", "MQDeployServiceImpl_27",BOS_MSERVICE_FORM));
                    }

                } else if (STATE.equals(action) || "getState".equals(action)) {
                    mapRetInfo.putAll(updateSystemState(action, param));
                } else if ("releaseGray".equalsIgnoreCase(action)) {
                    // 释放灰度、冲销灰度
                    Object appGroup = param.get(APPGROUP);
                    String ver = (String) param.get("ver");
                    ver = formatFullVer(ver);
                    param.put("ver", ver);
                    // 生成taskId返回
                    long id = DB.genGlobalLongId();
                    param.put("id", id);
                    mapRetInfo.put("taskid", id);
                    DeployParam deployParam = convertDeployParam(param, id);
                    if (DmCheckUtils.checkAppGroup(appGroup)) {
                        DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin releaseGray runnable! appGroup:%s", id, appGroup));
                        boolean grayDeployAsync = Boolean.parseBoolean(System.getProperty("grayDeployAsync", "false"));
                        if (grayDeployAsync) {
                            Runnable runnable = new ReleaseGrayRunnable(RequestContext.get(), deployParam);
                            // Propagates a KDException when the pool rejects the task. deployMC
                            // does not catch it, so the caller receives the exception instead of a
                            // reply map.
                            Map<String, Object> retMap = execAsyncRunnable(deployParam, runnable);
                            success = (boolean)retMap.get(SUCCESS);
                            mapRetInfo.putAll(retMap);
                        } else {
                            Map<String, Object> retMap = executeReleaseGray(deployParam);
                            if(!"1".equals(retMap.get("result"))){
                                success = false;
                            }
                            mapRetInfo.putAll(retMap);
                        }
                    } else {
                        result.put(MESSAGE, String.format("appGroup:%s is invalid.", appGroup));
                        success = false;
                    }
                } else if ("stopGray".equalsIgnoreCase(action)) {
                    // 停用灰度
                    Object appGroup = param.get(APPGROUP);
                    String ver = (String) param.get("ver");
                    ver = formatFullVer(ver);
                    param.put("ver", ver);
                    // 生成taskId返回
                    long id = DB.genGlobalLongId();
                    param.put("id", id);
                    mapRetInfo.put("taskid", id);
                    DeployParam deployParam = convertDeployParam(param, id);
                    if (DmCheckUtils.checkAppGroup(appGroup)) {
                        DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin stopGray runnable! appGroup:%s", id, appGroup));
                        boolean grayDeployAsync = Boolean.parseBoolean(System.getProperty("grayDeployAsync", "false"));
                        if (grayDeployAsync) {
                            Runnable runnable = new StopGrayRunnable(RequestContext.get(), deployParam);
                            Map<String, Object> retMap = execAsyncRunnable(deployParam, runnable);
                            success = (boolean)retMap.get(SUCCESS);
                            mapRetInfo.putAll(retMap);
                        } else {
                            Map<String, Object> retMap = stopGray(deployParam);
                            if(!"1".equals(retMap.get("result"))){
                                success = false;
                            }
                            mapRetInfo.putAll(retMap);
                        }
                    } else {
                        result.put(MESSAGE, String.format("appGroup:%s is invalid.", appGroup));
                        success = false;
                    }
                } else if ("dropGrayBackTable".equalsIgnoreCase(action)) {
                    // 清除灰度备份表
                    Object appGroup = param.get(APPGROUP);
                    // Messages for this action go into the top-level reply rather than into data.
                    if (!DmCheckUtils.checkAppGroup(appGroup)) {
                        result.put(MESSAGE, String.format("appGroup:%s is invalid.", appGroup));
                        success = false;
                    } else {
                        DeployDataModel deployDataModel = new DeployDataModel();
                        deployDataModel.setAppGroup((String) appGroup);
                        try {
                            deployDataModel.dropGrayBackTable(param);
                            result.put(MESSAGE, "clearGrayData finish.");
                        } catch (Exception e) {
                            result.put(MESSAGE, e.getMessage());
                            success = false;
                        }
                    }
                } else if ("reduceVer".equalsIgnoreCase(action)) {
                    // reduceVer builds a DeployInfo from the comma-separated app list, with
                    // trimmed ids, and uses lowerVer as its version. It writes through
                    // lowerVerInfo only if checkReduceVer passes.
                    String productNumber = (String) param.get("productNumber");
                    // 当前版本号
                    String ver = (String) param.get("ver");
                    String lowerVer = (String) param.get("lowerVer");
                    String appListStr = (String) param.get("appList");
                    String iteration = (String) param.get("iteration");
                    String appGroup = (String) param.get("appGroup");
                    DeployInfo packageInfo = new DeployInfo();
                    String[] appArray = appListStr.split(",");
                    for (String appId : appArray) {
                        DeployAppInfo appInfo = new DeployAppInfo(appId.trim(),"");
                        packageInfo.addApp(appInfo);
                    }
                    packageInfo.setProductNumber(productNumber);
                    packageInfo.setIteration(iteration);
                    packageInfo.setVer(lowerVer);
                    // 生成taskId
                    long taskId = DB.genGlobalLongId();
                    mapRetInfo.put("taskid", taskId);
                    boolean checkPassed = checkReduceVer(taskId, ver, lowerVer);
                    if (checkPassed) {
                        lowerVerInfo(packageInfo,appGroup);
                        success = true;
                        mapRetInfo.put(MESSAGE, "lower version finish.");
                        DeployLog.info(taskId, ver, DeployCategory.Package, String.format("lower version finish. version:%s -- lowerversion:%s", ver, lowerVer));
                    } else {
                        success = false;
                        mapRetInfo.put(MESSAGE, "lower version error.");
                        DeployLog.info(taskId, ver, DeployCategory.Package, String.format("lower version error: cannot cross-version. version:%s -- lowerversion:%s", ver, lowerVer));
                    }
                } else {
                    success = false;
                    result.put(MESSAGE, String.format(ResManager.loadKDString("暂不提供指令：%s", "MQDeployServiceImpl_28",BOS_MSERVICE_FORM), action));
                }
                // data is attached for every action branch, including failed ones. Only the
                // missing-params and missing-type paths leave it out.
                result.put("data", mapRetInfo);
            }
        } else {
            success = false;
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到type", "MQDeployServiceImpl_29",BOS_MSERVICE_FORM));
        }
        result.put("success", success);
        return result;
    }

    /**
     * 预升级
     * @param params
     * @return
     */
    public Map<String, Object> deployPreUpgrade(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        // The "id" value must be a Long: the (long) cast unboxes Long, and other boxed types throw
        // ClassCastException. A supplied taskid is reused, otherwise a new one is generated.
        // Errors of any kind come back as success false with the message.
        try {
            Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
            param.put("type", params.get("type"));
            long id = (long) param.get("id");
            long taskId = param.get(TASKID) != null ? (long) param.get(TASKID) : DB.genGlobalLongId();
            String ver = (String) param.get("ver");
            String fullVer = ver;
            ver = formatFullVer(ver);
            param.put("ver", ver);

            DeployParam deployParam = convertDeployParam(param, taskId);
            deployParam.setInnerFullVer(fullVer);
            String uid = (String) param.get("uid");
            UpgradePhase upgradePhase = deployParam.getUpgradePhase();
            // Parameters are checked with DmCheckUtils only in the PRE_UPGRADE and UPGRADE phases,
            // the ones that carry a package to fetch.
            if ((upgradePhase == UpgradePhase.PRE_UPGRADE || upgradePhase == UpgradePhase.UPGRADE) &&
                    !DmCheckUtils.checkDmParam(deployParam, uid)) {
                result.put("success", false);
                result.put("message", String.format(ResManager.loadKDString("taskId:%1$s ,参数校验失败", "MQDeployServiceImpl_64", BOS_MSERVICE_FORM), taskId));
                return result;
            }
            // PreUpgradeStrategy is the default. COMPLETED and UPGRADE replace it with
            // StandUpgradeStrategy. convertDeployParam gives PREPARE when no phase is sent.
            deployParam.setUpgradeStrategy(new PreUpgradeStrategy(id, taskId));
            if (upgradePhase == UpgradePhase.COMPLETED
                    || upgradePhase == UpgradePhase.UPGRADE) {
                deployParam.setUpgradeStrategy(new StandUpgradeStrategy());
            }
            result.put("success", true);
            result.put("taskid", taskId);
            // Preparation and completion phases go to dpAfterEs. PRE_UPGRADE and UPGRADE go to es.
            // Any other phase starts nothing, yet the reply still reports success.
            switch (deployParam.getUpgradePhase()){
                case PREPARE:
                case COMPLETED:
                case PRE_UPGRADE_COMPLETED:
                case UPGRADE_BEFORE:
                    dpAfterEs.execute(new PreUpgradeRunnable(deployParam, id, RequestContext.get()));
                    break;
                case PRE_UPGRADE:
                case UPGRADE:
                    es.execute(new PreUpgradeRunnable(deployParam, id, RequestContext.get()));
                    break;
                default:
                    break;
            }
            String message = String.format(ResManager.loadKDString("接收到预升级请求，taskid:%1$s, 预升级id:%2$s, 请求参数:%3$s", "MQDeployServiceImpl_68", BOS_MSERVICE_FORM),
                    taskId, id, SerializationUtils.toJsonString(params));
            logInfo(message, "deployPreUpgrade");
            return result;
        } catch (Throwable e) {
            log.error("deployPreUpgrade error", e);
            result.put("success", false);
            result.put(MESSAGE, String.format("deployPreUpgrade error:%s", e.getMessage()));
            return result;
        }

    }

    /**
     * 生成部署SQL
     * @param params
     */
    public Map<String, Object> genDeploySql(Map<String, Object> params) {
        return new GenDeploySqlHandler().genDeploySql(params);
    }

    /**
     * "state" stores the status string under the account-specific key, with no timeout argument;
     * "getState" reads it back. A missing or empty params map or status is answered with a message
     * and nothing is written.
     */
    private Map<String, Object> updateSystemState(String action, Map<String, Object> param) {
        Map<String, Object> mapRetInfo = new HashMap<>();
        DistributeSessionlessCache cache = getCache();
        if (STATE.equals(action)) {
            if (param == null || param.isEmpty() || param.get(STATUS) == null) {
                mapRetInfo.put("msg", ResManager.loadKDString("status状态不能为空！", "MQDeployServiceImpl_30",BOS_MSERVICE_FORM));
                return mapRetInfo;
            }

            String status = (String) param.get(STATUS);
            cache.put(DEPLOY_SYSTEM_UPGRADE_STATE + RequestContext.get().getAccountId(), status);
            mapRetInfo.put("msg", String.format(ResManager.loadKDString("系统状态status:%s更新成功！", "MQDeployServiceImpl_31",BOS_MSERVICE_FORM), status));
        } else {
            String status = (String) cache.get(DEPLOY_SYSTEM_UPGRADE_STATE + RequestContext.get().getAccountId());
            mapRetInfo.put(STATUS, status);
        }
        return mapRetInfo;
    }

    /**
     * Builds a DeployParam from the raw request. Absent strings become "" (dmurl, ver, appIds,
     * deployPackagetId, appGroup, pkName) or a single space (productNumber, productName, isv, md5,
     * language). Flags are parsed only from non-blank values, so "TRUE" gives true and "yes" gives
     * false. category and preExecType default to 0; a non-numeric value such as "abc" throws
     * NumberFormatException.
     */
    private DeployParam convertDeployParam(Map<String, Object> params, long taskid) {
        String dmUrl = params.get(DMURL) == null ? "" : (String) params.get(DMURL);
        String ver = params.get("ver") == null ? "" : (String) params.get("ver");
        String appIds = params.get("appIds") == null ? "" : (String) params.get("appIds");
        String productNumber = params.get("productNumber") == null ? " " : (String) params.get("productNumber");
        String productName = params.get("productName") == null ? " " : (String) params.get("productName");
        String isv = params.get("isv") == null ? " " : (String) params.get("isv");
        String dmSecret = params.get("md5") == null ? " " : (String) params.get("md5");
        String categoryStr = (String) params.get("category");
        int category = categoryStr != null && !StringUtils.isBlank(categoryStr) ? Integer.parseInt(categoryStr) : 0;
        String deployPackageStr = params.get("deployPackagetId") == null ? "" : (String) params.get("deployPackagetId");
        // A blank deployPackagetId maps to 0; any other value must parse as a long.
        long deployPackagetId = StringUtils.isBlank(deployPackageStr) ? 0 : Long.parseLong(deployPackageStr);
        // 命名空间。
        String appGroup = params.get(APPGROUP) == null ? "" : (String) params.get(APPGROUP);
        String allAppGray = params.get("allAppGray") == null ? "false" : (String) params.get("allAppGray");
        //是否解压缩
        boolean isUnzip = false;
        if (params.get(UNZIP) != null && StringUtils.isNotBlank(params.get(UNZIP).toString())) {
            isUnzip = Boolean.parseBoolean(params.get(UNZIP).toString());
        }
        //是否逆向脚本
        boolean isUndo = false;
        if (params.get(ISUNDO) != null && StringUtils.isNotBlank(params.get(ISUNDO).toString())) {
            isUndo = Boolean.parseBoolean(params.get(ISUNDO).toString());
        }
        //是否是本地文件模式
        boolean isLocal = false;
        if (params.get(ISLOCAL) != null && StringUtils.isNotBlank(params.get(ISLOCAL).toString())) {
            isLocal = Boolean.parseBoolean(params.get(ISLOCAL).toString());
        }

        boolean isTransSqlOnly = false;
        if (params.get(IS_TRANS_SQL_ONLY) != null && StringUtils.isNotBlank(params.get(IS_TRANS_SQL_ONLY).toString())) {
            isTransSqlOnly = Boolean.parseBoolean(params.get(IS_TRANS_SQL_ONLY).toString());
        }
        //升级阶段
        UpgradePhase upgradePhase = UpgradePhase.PREPARE;
        if (params.get("upgradePhase") != null) {
            // The phase text goes through UpgradePhase.valueOfType. Only a missing key gives
            // PREPARE.
            upgradePhase = UpgradePhase.valueOfType((String) params.get("upgradePhase"));
        }
        //升级包名称
        String pkName = params.get("pkName") == null ? "" : (String) params.get("pkName");
        String preExecTypeStr = (String) params.get("preExecType");
        //预执行类型配置
        int preExecType = preExecTypeStr != null && !StringUtils.isBlank(preExecTypeStr) ? Integer.parseInt(preExecTypeStr) : 0;
        //预执行的部署脚本
        Set<String> deployScripts = null;
        // The script list is copied into a HashSet, which drops duplicates and order. A missing
        // key leaves the set null.
        if (params.get("deployScript") != null) {
            deployScripts = new HashSet<>((List<String>) params.get("deployScript"));
        }
        //应用设置的依赖版本
        Map<String, String> relyOn = (Map<String, String>) params.get("relyOn");
        if (relyOn == null) {
            relyOn = new LinkedHashMap<>();
        }
        boolean isBigTablePack = false;
        if (params.get(BIG_TABLE_PACK) != null && StringUtils.isNotBlank(params.get(BIG_TABLE_PACK).toString())) {
            isBigTablePack = Boolean.parseBoolean(params.get(BIG_TABLE_PACK).toString());
        }

        Map<String, String> verCaption = (Map<String, String>) params.get("vercaption");
        if (verCaption == null) {
            verCaption = new HashMap<>();
        }

        String localeId = params.get("language") == null ? " " : (String) params.get("language");
        DeployParam deployParam = new DeployParam(taskid, ver, dmUrl, appIds, productNumber, productName, isv, relyOn, category);
        deployParam.setUnzip(isUnzip);
        deployParam.setDmSecret(dmSecret);
        deployParam.setDeployPackagetId(deployPackagetId);
        deployParam.setUndo(isUndo);
        deployParam.setLocal(isLocal);
        deployParam.setTransSqlOnly(isTransSqlOnly);
        deployParam.setBigTablePack(isBigTablePack);
        deployParam.setAppGroup(appGroup);
        deployParam.setAllAppGray(Boolean.parseBoolean(allAppGray));
        //版本名称
        deployParam.setVerCaption(verCaption);
        //多语言包语言标识
        deployParam.setLocaleId(localeId);
        //预升级相关参数
        deployParam.setUpgradePhase(upgradePhase);
        deployParam.setPkName(pkName);
        deployParam.setPreExecType(preExecType);
        deployParam.setDeployScripts(deployScripts);
        return deployParam;
    }

    /**
     * Dispatcher for rebuild requests: "rebuildApp" starts a rebuild and "getRebuildResult"
     * returns logs plus rebuild state. Unlike deployMC, data is attached only when the action
     * succeeded.
     */
    public Map<String, Object> rebuildDym(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> mapRetInfo = new HashMap<>();
        boolean success = true;
        Object type = params.get("type");
        log.info("接受到请求，params:" + SerializationUtils.toJsonString(params));
        if (type != null) {
            Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
            if (param == null) {
                result.put("success", false);
                result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到params", "MQDeployServiceImpl_25",BOS_MSERVICE_FORM));
                return result;
            } else {
                String action = (String) type;
                if ("rebuildApp".equalsIgnoreCase(action)) {
                    // 重建元数据
                    if (StringUtils.isBlank(param.get("apps"))) {
                        success = false;
                        result.put(MESSAGE, ResManager.loadKDString("apps不能为空！", "MQDeployServiceImpl_33",BOS_MSERVICE_FORM));
                    } else {
                        mapRetInfo.putAll(this.rebuildAction(param));
                    }
                } else if ("getRebuildResult".equalsIgnoreCase(action)) {
                    // 获取重建结果
                    Object taskid = param.get(TASKID);
                    Object logid = param.get(LOGID);
                    // Both taskid and logid must be strings of digits. The rebuild state is merged
                    // over the log map.
                    if (taskid != null && logid != null) {
                        long task = Long.parseLong((String) taskid);
                        long logIdValue = Long.parseLong((String) logid);
                        mapRetInfo = getLogs(task, logIdValue);
                        mapRetInfo.putAll(getRebuildResult(task));
                    } else {
                        success = false;
                        result.put(MESSAGE, ResManager.loadKDString("taskid不能为空！", "MQDeployServiceImpl_34",BOS_MSERVICE_FORM));
                    }
                } else {
                    success = false;
                    result.put(MESSAGE, String.format(ResManager.loadKDString("暂不提供指令：%s", "MQDeployServiceImpl_28",BOS_MSERVICE_FORM), action));
                }

                if (success) {
                    result.put("data", mapRetInfo);
                }
            }
        } else {
            success = false;
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到type", "MQDeployServiceImpl_29",BOS_MSERVICE_FORM));
        }
        result.put("success", success);
        return result;
    }

    public Map<String, Object> rebuildAction(Map<String, Object> param) {
        Map<String, Object> mapRetInfo = new HashMap<>();
        // A blank database version becomes a single space so the deploy log calls get a non-blank
        // version.
        String ver = getVer();
        ver = StringUtils.isBlank(ver) ? " " : ver;
        // 重建元数据
        long id = DB.genGlobalLongId();
        // The generated id is written into param so the message consumer in queue mode uses the
        // same task id as the reply.
        param.put("id", id);
        mapRetInfo.put("taskid", id);

        if (publishThread) {
            DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin rebuild runnable!", id));
            String apps = (String) param.get("apps");
            es.execute(new RebuildRunnable(RequestContext.get(), id, ver, apps));
        } else {
            DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin rebuild publish!", id));
            DeployPublisher.sendRebuildMessage(param);
        }
        DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s end rebuild publish!", id));
        return mapRetInfo;
    }

    /**
     * 执行Sql文件
     */
    @Deprecated
    public Map<String, Object> deploySql(Map<String, Object> params, List<String> sqlList) {
        // Throws unless the kd.deployapi.execdeprecatedmethod property is "true", so this and the
        // other deprecated methods are off by default.
        deprecatedMethodCheck();

        Map<String, Object> map = new HashMap<>();
        boolean success = true;
        String type = (String) params.get("type");
        String dbKey = (String) params.get("dbkey");
        String ksqlName = (String) params.get("ksqlname");
        String version = (String) params.get("version");
        String appName = (String) params.get("appname");
        String pkname = (String) params.get("pkname");
        String pluginElement = (String) params.get("plugin");
        Object el = params.get("el");
        // For a non-KSQL type and a specific dbKey, a type that differs, ignoring case, from the
        // route's DBType ends the call with success true and nothing run. Example: type "Oracle"
        // on a PostgreSQL route.
        if (!"KSQL".equals(type) && !"all".equalsIgnoreCase(dbKey)) {
            DBRoute dbRoute = new DBRoute(dbKey);
            DBType dbType = DB.getDBType(dbRoute);
            if (!dbType.toString().equalsIgnoreCase(type)) {
                map.put("success", success);
                return map;
            }
        }
        //在存放用户SQL版本表的数据源上判断表是否存在
        Boolean isexisttable = DB.exitsTable(DBRoute.meta, T_BAS_SQLVERSION);
        // 此判断逻辑表示需要进行ksql相关表数据迁移
        boolean syncSQLVerTable = false;
        if (!isexisttable) {
            try (TXHandle h = TX.notSupported()) {
                final String sqlCreateTable = "create table T_BAS_SQLVERSION (FID bigint primary key, FVER varchar(10),FFILENAME varchar(500),EXECTIME DATETIME NOT NULL,FAPPID varchar(50),PKNAME varchar(50));";
                DB.execute(DBRoute.meta, sqlCreateTable, null);
                final String idxSQL = "CREATE INDEX IDX_BAS_SQLVERSION_FNUMBER ON T_BAS_SQLVERSION ( fver,ffilename,fappid);";
                DB.execute(DBRoute.meta, idxSQL, null);
                syncSQLVerTable = true;

            } catch (Exception e) {
                String msg = ResManager.loadKDString("建表 T_BAS_SQLVERSION 失败","MQDeployServiceImpl_35",BOS_MSERVICE_FORM);
                log.error(msg, e);
            }
        }
        Boolean isexistBOSTable = DB.exitsTable(DBRoute.basedata, "T_BOS_SQLVERSION");
        // 当新增表T_BAS_SQLVERSION创建成功后，检查t_bos_sqlversion是否存在,
        // 若存在，则将其中的历史执行记录同步到meta库
        if (syncSQLVerTable && isexistBOSTable) {
            final String insSQL = "insert into T_BAS_SQLVERSION  select FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME from t_bos_sqlversion;";
            try (TXHandle h = TX.required()) {
                DB.execute(DBRoute.meta, insSQL, null);
            } catch (Exception e) {
                String msg = ResManager.loadKDString("T_BAS_SQLVERSION 数据同步失败","MQDeployServiceImpl_36",BOS_MSERVICE_FORM);
                log.error(msg, e);
            }

        }

        //在存放用户SQL版本表的数据源上执行sql是否已经被执行过
        String ksqlisexist = "select 1 from T_BAS_SQLVERSION where fver=? and ffilename = ? and fappid = ?";
        Object[] dbParams = new Object[3];
        dbParams[0] = version;
        dbParams[1] = ksqlName;
        dbParams[2] = appName;
        try (DataSet dataset = DB.queryDataSet("deployServiceImpl", DBRoute.meta, ksqlisexist, dbParams)) {
            Iterator<Row> its = dataset.iterator();
            if (its.hasNext()) {
                map.put("success", success);
                StringBuilder checkinfoSB = new StringBuilder(ResManager.loadKDString("脚本:","MQDeployServiceImpl_37",BOS_MSERVICE_FORM)).append(ksqlName).append(ResManager.loadKDString("已被执行过，不再重复执行！","MQDeployServiceImpl_38",BOS_MSERVICE_FORM));
                map.put("checkinfo", checkinfoSB.toString());
                return map;
            }
        }

        List<Object> errorInfo = new ArrayList<>();
        // checkinfoSB collects a readable trace of plugin and execution steps, returned as
        // "checkinfo".
        StringBuilder checkinfoSB = new StringBuilder("type:").append(type).append(" sql ");
        /* 脚本处理前置插件。*/
        IUpgradePlugin plugin = null;
        String iteration = "";
        logInfo(String.format("deploy plugin create begining, the xml plugin element is: %s", pluginElement), "deploySql");
        checkinfoSB.append("deploy plugin create begining, the xml plugin element is:").append(pluginElement);
        if (StringUtils.isNotBlank(pluginElement)) {
            plugin = createPlugin(appName, pluginElement);
        }
        String pluginClassName = plugin == null ? "null" : plugin.getClassQualifiedName();
        logInfo(String.format("deploy plugin create end, the plugin is: %s", pluginClassName), "deploySql");
        checkinfoSB.append("deploy plugin create end, the plugin is: ").append(pluginClassName);
        // A failing beforeExecuteSql adds an error and may set el "error", but the SQL still runs.
        // Only the final success flag reflects the failure.
        if (plugin != null) {
            checkinfoSB.append(String.format("deploy plugin: %s beforeExecuteSql begin...", plugin.getClassQualifiedName()));
            logInfo(String.format("deploy plugin: %s beforeExecuteSql begin...", plugin.getClassQualifiedName()), "deploySql");
            UpgradeResult result = plugin.beforeExecuteSql(version, iteration, dbKey, ksqlName);
            checkinfoSB.append(result.getLog()).append(System.lineSeparator());
            if (!result.isSuccess()) {
                Map<String, Object> sqlResult = new HashMap<>();
                sqlResult.put("err", DBROUTE + dbKey + ", " + result.getErrorInfo());
                errorInfo.add(sqlResult);
                log.error(result.getErrorInfo());
                if ("error".equals(result.getEl())) {
                    map.put("el", "error");
                }
            }
            success = success && result.isSuccess();
            checkinfoSB.append(String.format(ResManager.loadKDString("deploy puglin: %s beforeExecuteSql 完成.", "MQDeployServiceImpl_8",BOS_MSERVICE_FORM), plugin.getClassQualifiedName()));
            logInfo(String.format("deploy puglin: %s beforeExecuteSql finish...", plugin.getClassQualifiedName()), "deploySql");
        }
        boolean isAll = false;
        Map<String, DBRoute> dbRoutes = new HashMap<>();
        // For "all", routes are keyed by type.ip.port.instance.user, so two route keys on the same
        // database instance run each statement once, through the first route found.
        if ("all".equalsIgnoreCase(dbKey)) {
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            List<DBInstance> dbs = account.getDBInstanceList();
            for (DBInstance dbInstance : dbs) {
                String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(), dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());
                if (!dbRoutes.containsKey(insid)) {
                    dbRoutes.put(insid, new DBRoute(dbInstance.getRouteKey()));
                }
            }
            checkinfoSB.append("to be exec in all DB : -- ");
            isAll = true;
        } else {
            dbRoutes.put(dbKey, new DBRoute(dbKey));
            checkinfoSB.append("to be exec single DB : -- ");
        }
        for (String sql : sqlList) {
            try {
                if (!"KSQL".equals(type)) {
                    // sql去空格
                    sql = sql.trim();
                    sql = "/*dialect*/" + sql;
                }
                // 执行sql处理
                for (DBRoute dbRoute : dbRoutes.values()) {
                    //判断脚本执行的类型和配置的类型是否一致，不一致不执行。
                    DBType dbType = DB.getDBType(dbRoute);
                    if (!"KSQL".equalsIgnoreCase(type) && !dbType.toString().equalsIgnoreCase(type)) {
                        continue;
                    }
                    if (isAll) {
                        checkinfoSB.append("execute -- ").append("dbKey:").append(dbRoute.getRouteKey()).append(", dbType:").append(dbType.toString());
                        // Long statements appear in the trace as their first 29 characters;
                        // statements of up to 30 characters appear whole.
                        if (sql.length() > 30) {
                            checkinfoSB.append(", sql:").append(sql.substring(0, 29)).append(" ... ").append(System.lineSeparator());
                        } else {
                            checkinfoSB.append(", sql:").append(sql).append(" ... ").append(System.lineSeparator());
                        }
                    }
                    try (TXHandle h = TX.required()) {
                        DB.execute(dbRoute, sql, null);
                    }
                }
            } catch (Exception e) {
                success = false;
                Map<String, Object> sqlResult = new HashMap<>();
                String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
                sqlResult.put("sql", sql);
                sqlResult.put("err", DBROUTE + dbKey + ", " + msg);
                errorInfo.add(sqlResult);
                log.error(msg, e);
                if ("error".equals(el)) {
                    map.put("el", "error");
                    break;
                }
            }
        }

        /* 插件 executeSql调用 */
        if (plugin != null) {
            logInfo(String.format("deploy plugin: %s afterExecuteSql begin...", plugin.getClassQualifiedName()), "deploySql");
            checkinfoSB.append(String.format("deploy plugin: %s afterExecuteSql begin...", plugin.getClassQualifiedName())).append(System.lineSeparator());
            UpgradeResult result = plugin.afterExecuteSql(version, iteration, dbKey, ksqlName);
            checkinfoSB.append(result.getLog()).append(System.lineSeparator());
            if (!result.isSuccess()) {
                Map<String, Object> sqlResult = new HashMap<>();
                sqlResult.put("err", DBROUTE + dbKey + ", " + result.getErrorInfo());
                errorInfo.add(sqlResult);
                log.error(result.getErrorInfo());
                if ("error".equals(result.getEl())) {
                    map.put("el", "error");
                }
            }
            success = success && result.isSuccess();
            checkinfoSB.append(String.format(ResManager.loadKDString("deploy plugin: %s afterExecuteSql 完成.", "MQDeployServiceImpl_39",BOS_MSERVICE_FORM), plugin.getClassQualifiedName())).append(System.lineSeparator());
            logInfo(String.format("deploy plugin: %s afterExecuteSql finish...", plugin.getClassQualifiedName()), "deploySql");
        }
        // The run is recorded only when everything succeeded. If writing the record fails, it is
        // logged but success stays true, so the script may run again next time.
        if (success) {
            // 插入ksql执行记录
            Object[] insertParams = new Object[5];
            insertParams[0] = version;
            insertParams[1] = ksqlName;
            insertParams[2] = appName;
            //生成升级记录ID
            insertParams[3] = DB.genGlobalLongId();
            insertParams[4] = pkname;
            final String insertKSQL = "insert into T_BAS_SQLVERSION(fver,ffilename,fappid,exectime,FID,PKNAME) values(?,?,?,NOW(),?,?);";
            try (TXHandle h = TX.required()) {
                DB.execute(DBRoute.meta, insertKSQL, insertParams);
            } catch (Exception e) {
                String msg =  new StringBuffer(ksqlName).append(ResManager.loadKDString("执行成功，但是插入执行记录失败", "MQDeployServiceImpl_40",BOS_MSERVICE_FORM)).toString();
                log.error(msg, e);
            }
        }

        map.put("success", success);
        map.put("errorInfo", errorInfo);
        map.put("checkinfo", checkinfoSB.toString());
        return map;
    }

    private IUpgradePlugin createPlugin(String appNumber, String pluginNameElement) {
        if (StringUtils.isBlank(pluginNameElement)) {
            return null;
        }
        // The element is a comma list of key:value pairs: "cloud:x", "app:y", "<type>:<name>", or
        // a bare name, which keeps the default type "js". Later pairs override earlier ones, and
        // pieces with two or more colons are ignored. Example: "class:MyPlugin,cloud:fi" gives
        // type class, name MyPlugin, cloud fi.
        String[] pluginParams = pluginNameElement.split(",");
        if (pluginParams == null || pluginParams.length == 0) {
            return null;
        }
        String type = "js";
        String pluginName = "";
        String cloud = "";
        String app = appNumber;
        for (String param : pluginParams) {
            String[] sp = param.split(":");
            if (sp.length == 2) {
                if ("cloud".equalsIgnoreCase(sp[0])) {
                    cloud = sp[1];
                } else if ("app".equalsIgnoreCase(sp[0])) {
                    app = sp[1];
                } else {
                    type = sp[0];
                    pluginName = sp[1];
                }
            } else if (sp.length == 1) {
                pluginName = sp[0];
            }
        }
        // No plugin name means no plugin, while a blank app name is a configuration error.
        if (StringUtils.isBlank(pluginName)) {
            return null;
        }

        if (StringUtils.isBlank(app)) {
            throw new KDException(BosErrorCode.bOS,
                new Object[]{ResManager.loadKDString("插件app名称配置错误，请检查",
                    "MQDeployServiceImpl_41",BOS_MSERVICE_FORM)});
        }
        // Class plugins need a cloud. It is taken from the element, then from
        // CloudAppMappingDictionary, then from the meta tables, lower-cased. If all three are
        // blank, a KDException is thrown.
        if ("class".equalsIgnoreCase(type)) {
            if (StringUtils.isBlank(cloud)) {
                cloud = CloudAppMappingDictionary.getCloudIdBy(app);
            }

            // 仍然无值，则直接查询主数据库的表
            if (StringUtils.isBlank(cloud)) {
                String getCloudSql = "select a.fnumber from t_meta_bizcloud a inner join t_meta_bizapp b on a.fid = b.fbizcloudid where b.fnumber = ?";
                Object[] getCloudParams = new Object[]{app};
                cloud = DB.query(DBRoute.meta, getCloudSql, getCloudParams,
                    new ResultSetHandler<String>() {
                        @Override
                        public String handle(ResultSet rs) throws Exception {
                            if (rs.next()) {
                                String tmp = rs.getString("fnumber");
                                return StringUtils.isNotBlank(tmp) ? tmp.toLowerCase() : tmp;
                            }
                            return "";
                        }
                    });

            }

            if (StringUtils.isBlank(cloud)) {
                throw new KDException(BosErrorCode.bOS,
                    new Object[]{ResManager.loadKDString("未能找到插件所属cloud，请检查",
                        "MQDeployServiceImpl_42",BOS_MSERVICE_FORM)});
            }
            StandUpgradePlugin splugin = new StandUpgradePlugin();
            splugin.setDispatchParams(cloud, app, pluginName);
            return splugin;
        } else {
            // Any other type is treated as a stored script. Checked failures are wrapped in
            // RuntimeException, and a missing script yields a null plugin.
            try {
                return createDynamicScriptPlugin(pluginName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 处理元数据内容
     *
     * @param params  其中type为(js,card,sch,cld,app)，其余按元数据处理
     * @param content
     */
    @Deprecated
    public List<String> deployDym(Map<String, Object> params, String content) {
        // Gated by the deprecated-method property. Blank content returns an empty list. The
        // script, card, schema, cloud and app types return an empty list; all other types return
        // the form ids from deployMetadata.
        deprecatedMethodCheck();

        List<String> formIds = new ArrayList<>();
        if (StringUtils.isBlank(content)) {
            return formIds;
        }
        String type = (String) params.get("type");
        if ("js".equals(type)) {
            MetadataDao.deployScript(content);
        } else if ("card".equals(type)) {
            MetadataDao.deployCard(content);
        } else if ("sch".equals(type)) {
            MetadataDao.deploySchema(content);
        } else if ("cld".equals(type)) {
            MetadataDao.deployCloud(content);
        } else if ("app".equals(type)) {
            MetadataDao.deployAppMetadata(content);
        } else {
            formIds = MetadataDao.deployMetadata(content);
        }
        return formIds;
    }

    /**
     * 处理元数据预制数据
     *
     * @param params
     * @param content
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public Map<String, Object> deployXML(Map<String, Object> params, String content) {
        // Gated by the deprecated-method property. Only JAXBException is turned into success false
        // with its stack trace; other exceptions propagate.
        deprecatedMethodCheck();

        Map<String, Object> map = new HashMap<>();
        String type = (String) params.get("type");
        try {
            PreInsDataScriptWriter wr = new PreInsDataScriptWriter();
            wr.insertPreInsData(content);
            map.put("success", true);
        } catch (JAXBException e) {
            map.put("success", false);
            map.put("errorInfo", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return map;
    }

    /**
     * Picks the version strategy from the product number and logs which one. Blank or the standard
     * BIZ/BOS numbers give StandardVersion, anything else gives IndustryVersion.
     */
    private AbsractVersion getVerInfo(DeployParam param) {
        AbsractVersion verInfo = null;
        String productNumber = param.getProductNumber();
        String fullVer = param.getFullVer();
        long taskId = param.getTaskId();

        //产品编码为空，待兼容使用标准版本
        if (StringUtils.isBlank(productNumber)) {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 为空，将读取标准db version", "MQDeployServiceImpl_43",BOS_MSERVICE_FORM), productNumber));
            verInfo = new StandardVersion(param);
        } else if (StandardVersion.BIZ_NUMBER.equalsIgnoreCase(productNumber) || StandardVersion.BOS_NUMBER.equalsIgnoreCase(productNumber)) {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 将读取标准db version", "MQDeployServiceImpl_44",BOS_MSERVICE_FORM), productNumber));
            verInfo = new StandardVersion(param);
        } else {
            DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format(ResManager.loadKDString("productNumber：%s 将读取Industry version", "MQDeployServiceImpl_45",BOS_MSERVICE_FORM), productNumber));
            verInfo = new IndustryVersion(param);
        }
        return verInfo;
    }

    /**
     * 获取db版本
     *
     * @return db版本
     */
    public String getVer() {
        return DBVersion.getVer();
    }

    /**
     * 获取应用的迭代版本
     *
     * @param appId 元数据应用编码
     * @return 迭代版本
     */
    public String getAppIteration(String appId) {
        return DBVersion.getAppIteration(appId);
    }

    /**
     * 创建动态插件
     *
     * @param scriptNumber
     * @return
     * @throws IOException
     */
    private IUpgradePlugin createDynamicScriptPlugin(String scriptNumber) throws IOException {
        // The plugin script comes from t_meta_pluginscript by class name; a blank script gives no
        // plugin.
        String scriptContent = getScript(scriptNumber);
        if (StringUtils.isBlank(scriptContent)) {
            return null;
        }

        // The environment script /FormPlugin.js is loaded from the classpath, the executor
        // requires /ScriptModule.conf, and both scripts run in order. The plugin script must leave
        // its object in the context variable "plugin", which is cast to IUpgradePlugin.
        try (InputStream in = FormConfig.class.getResourceAsStream("/FormPlugin.js")) {
            String envScript = FormConfig.getContent(in);
            ScriptExecutor scriptExecutor = ScriptExecutor.getOrCreate();
            scriptExecutor.init(ctx -> {
                ctx.require(new String[]{"/ScriptModule.conf"});
            });
            scriptExecutor.begin();

            scriptExecutor.exec(new ScriptInfo[]{new SimpleScriptInfo("/FormPlugin.js", envScript, false),
                new SimpleScriptInfo(scriptNumber, scriptContent, true)});

            return (IUpgradePlugin) scriptExecutor.getContext().get("plugin");
        }
    }

    /**
     * 公共代码：获取插件脚本
     *
     * @param scriptNumber 插件类名
     * @return 插件脚本内容
     */
    private String getScript(String scriptNumber) {
        // Only the first matching row is used, and null is returned when there is none. Number and
        // type are read but only the script content is returned.
        Map<String, String> map = new HashMap<>();
        String sql = "select fscriptnumber,fscriptcontext_tag,fscripttype from t_meta_pluginscript where fclassname = ?";
        Object[] params = new Object[]{scriptNumber};
        try (DataSet ds = DB.queryDataSet("FormConfig.t_meta_pluginscript.getScriptInfo", DBRoute.meta, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            if (!iter.hasNext()) {
                return null;
            }
            Row row = iter.next();
            map.put("scriptnumber", row.getString("fscriptnumber"));
            map.put("scripttype", row.getString("fscripttype"));
            map.put("scriptcontext", row.getString("fscriptcontext_tag"));
        }
        return map.get("scriptcontext");
    }

    /**
     * 格式化版本号至3位
     *
     * @param fullVer
     * @return
     */
    private String formatFullVer(String fullVer) {
        String ver = "";
        if (StringUtils.isNotBlank(fullVer)) {
            String[] verStrs = fullVer.split("\\.");
            String iteration = "0";
            if (verStrs.length > 2) {
                iteration = verStrs[2];
            }
            ver = String.format("%s.%s.%s", verStrs[0], verStrs[1], iteration);
        }
        return ver;
    }

    /**
     * Synchronous deploy in the calling thread, for type "u" only. It runs deployDM and returns
     * excuteStatus for the new task. Other types return success true with empty data. Exceptions
     * are logged and saved as an error deploy info.
     */
    public Map<String, Object> AppDeploy(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> mapRetInfo = new HashMap<>();
        boolean success = true;
        Object type = params.get("type");
        log.info("AppDeploy接收到请求，params:" + SerializationUtils.toJsonString(params));
        if (type != null) {
            Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
            if (param == null) {
                result.put("success", false);
                result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到params", "MQDeployServiceImpl_25",BOS_MSERVICE_FORM));
                return result;
            } else {
                String action = (String) type;
                if (action.equalsIgnoreCase("u")) {
                    String dmUrl = (String) param.get("dmurl");
                    String ver = (String) param.get("ver");
                    ver = formatFullVer(ver);
                    param.put("ver", ver);
                    // 生成taskId返回
                    long id = DB.genGlobalLongId();
                    mapRetInfo.put("taskid", id);
                    // taskId用于放到消息队列中
                    param.put("id", id);
                    DeployParam deployParam = convertDeployParam(param, id);
                    String bigTablePack = "";
                    if (deployParam.isBigTablePack()) {
                        bigTablePack = "big table pack";
                    }
                    log.debug(String.format("taskId:%s begin Deploy %s publish! dmUrl:%s", id, bigTablePack, dmUrl));
                    try {
                        deployDM(deployParam);
                        mapRetInfo.putAll(excuteStatus(id));
                    } catch (Exception e) {
                        success = false;
                        log.error("升级dm包出错，ERR:" + e.getMessage(), e);
                        String errMsg = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("Deploy dm error,未知的异常中断，zip包部署升级失败。", "DeployConsumer_1", BOS_MSERVICE_FORM)).toString();
                        try {
                            DeployLog.error(id, ver, DeployCategory.Package, errMsg, e);
                            DeployPackageInfo.saveErrorDeployInfo(id, ver, null);
                        } catch (Exception e2) {
                            log.error("Deploy dm error and save error DeployInfo error.", e2);
                        }
                    }
                    log.debug(String.format("taskId:%s end Deploy %s dm! dmUrl:%s", id, bigTablePack, dmUrl));
                }
            }
        } else {
            success = false;
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到type", "MQDeployServiceImpl_29",BOS_MSERVICE_FORM));
        }
        result.put("data", mapRetInfo);
        result.put("success", success);
        return result;
    }



    /**
     * Returns the first column of the first row, "" when there is no row, or null when that column
     * is SQL NULL.
     */
    class ExpReturnResult implements ResultSetHandler<String> {
        @Override
        public String handle(ResultSet rs) throws Exception {
            String result = "";
            if (rs.next()) {
                result = rs.getString(1);
            }
            return result;
        }
    }

    /**
     * Carries the caller's logid so an empty result still returns it.
     */
    class ExpReturnMap implements ResultSetHandler<Map<String, Object>> {
        public long sourceId;

        public ExpReturnMap(long sourceId) {
            this.sourceId = sourceId;
        }

        @Override
        public Map<String, Object> handle(ResultSet rs) throws Exception {
            String content = "";
            Timestamp datetime = null;
            long id = sourceId;
            Map<String, Object> result = new HashMap<>();
            List contentList = new ArrayList<>();
            // Each row overwrites id and datetime. With the ORDER BY FID of getLogs, they end up
            // holding the newest row's values.
            while (rs.next()) {
                content = rs.getString(2);
                id = rs.getLong(1);
                contentList.add(content);
                datetime = rs.getTimestamp(3);
            }
            result.put("content", contentList);
            result.put("datetime", datetime);
            result.put(LOGID, id);
            return result;
        }
    }

    /**
     * Status for the package tables. A blank FRESULT reports 2 with progress, and any other value
     * is returned as its int. Unlike excuteStatus, there is no 5-to-warn mapping and no resend
     * check.
     */
    public Map<String, Object> excutePackageStatus(long taskid) {
        Object[] params = new Object[1];
        params[0] = taskid;
        String sql = "select FRESULT from t_bas_deploypackage where FID = ?";
        String result = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String result = "";
                if (rs.next()) {
                    result = rs.getString(1);
                }
                return result;
            }
        });
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isBlank(result)) {
            // 失败或者进行中
            DeployState deployState = new DeployState(taskid);
            map.put("status", 2);
            map.put("progress", deployState.getPropgress());
            String instanceId = deployState.getDeployInstanceId();
            if (!isAlive(taskid, instanceId)) {
                log.warn(String.format("taskid %s 微服务实例 %s 存活性检查为不存活可能被重启。", taskid, instanceId));
                map.put("status", 2);
            }
        } else {
            int res = Integer.parseInt(result);
            map.put("status", res);
        }
        return map;
    }

    public Map<String, Object> DeployPackageMC(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> mapRetInfo = new HashMap<>();
        boolean success = true;
        String type = (String) (params.get("type") == null ? "" : params.get("type"));
        String action = (String) (params.get("action") == null ? "" : params.get("action"));
        log.info("DeployPackageMC接收到请求，params:" + SerializationUtils.toJsonString(params));
        // Both "type" and "action" must be non-blank. Type "u" starts a package task and "s"
        // reports status. Action "after" (any case) selects the After type and any other action
        // selects Before.
        if (!StringUtils.isNotBlank(action) || !StringUtils.isNotBlank(type)) {
            success = false;
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到type", "MQDeployServiceImpl_29",BOS_MSERVICE_FORM));
        } else {
            Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
            if (param == null) {
                result.put("success", false);
                result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到params", "MQDeployServiceImpl_25",BOS_MSERVICE_FORM));
                return result;
            } else {
                if (type.equalsIgnoreCase("u")) {
                    String pkName = (String) (param.get("pkName") == null ? "" : param.get("pkName"));
                    String ver = (String) (param.get("ver") == null ? "" : param.get("ver"));
                    String isv = (String) (param.get("isv") == null ? "" : param.get("isv"));
                    //是否全局灰度
                    String allAppGray = (String) (param.get("allAppGray") == null ? "false" : param.get("allAppGray"));
                    //灰度包命名空间
                    String appGroup = (String) (param.get("appGroup") == null ? "" : param.get("appGroup"));

                    ver = formatFullVer(ver);
                    param.put("ver", ver);
                    //生成taskId返回
                    long id = DB.genGlobalLongId();
                    mapRetInfo.put("taskid", id);
                    param.put("id", id);
                    DeployPackageParam dpParam = new DeployPackageParam(id, ver, isv, pkName);
                    dpParam.setType(DeployPackageType.Before.getValue());
                    if (action.equalsIgnoreCase("after")) {
                        dpParam.setType(DeployPackageType.After.getValue());
                    }
                    dpParam.setAppGroup(appGroup);
                    dpParam.setAllAppGray(Boolean.parseBoolean(allAppGray));
                    try {
                        // The RequestContext is captured for DeployPackageRunnable. In queue mode
                        // the parameters go through DeployPublisher; failures of either path mark
                        // the reply unsuccessful and are logged with the task id.
                        if (afterPublishThread) {
                            DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin deployPackage runnable!", id));
                            dpAfterEs.execute(new DeployPackageRunnable(RequestContext.get(), dpParam));
                        } else {

                            DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin deployPackage publish!", id));
                            DeployPublisher.sendDeployPackageMessage(dpParam);
                        }

                    } catch (Exception e) {
                        success = false;
                        String errMsg = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("Deploy package error,未知的异常中断", "MQDeployServiceImpl_59", BOS_MSERVICE_FORM)).toString();
                        DeployLog.error(id, ver, DeployCategory.Package, String.format(ResManager.loadKDString("执行package出错，ERR:%s", "MQDeployServiceImpl_60", BOS_MSERVICE_FORM), errMsg), e);
                    }

                    DeployLog.info(id, ver, DeployCategory.Package, String.format(ResManager.loadKDString("taskId:%s end running!", "MQDeployServiceImpl_61", BOS_MSERVICE_FORM), id));
                } else if (type.equalsIgnoreCase("s")) {
                    Object taskid = param.get(TASKID);
                    Object logid = param.get(LOGID);
                    // Status needs only taskid; logs are added only when logid is also given.
                    if (taskid != null) {
                        long task = Long.parseLong((String) taskid);
                        mapRetInfo.putAll(excutePackageStatus(task));
                    }
                    if (taskid != null && logid != null) {
                        long task = Long.parseLong((String) taskid);
                        long logIdValue = Long.parseLong((String) logid);
                        mapRetInfo.putAll(getLogs(task, logIdValue));
                    }
                }
            }
        }
        result.put("data", mapRetInfo);
        result.put("success", success);
        return result;
    }

    /**
     * 释放灰度
     */
    private Map<String, Object> executeReleaseGray(DeployParam deployParam) {
        // Each call uses a new DeployDataModel, so no state is kept between gray operations.
        DeployDataModel deployDataModel = new DeployDataModel();
        return deployDataModel.releaseGray(deployParam);
    }

    /**
     * 停用灰度
     */
    private Map<String, Object> stopGray(DeployParam deployParam) {
        DeployDataModel deployDataModel = new DeployDataModel();
        return deployDataModel.stopGray(deployParam);
    }

    /**
     * 执行异步的任务
     *
     * @param deployParam 部署参数
     * @param runnable 任务
     */
    private Map<String, Object> execAsyncRunnable(DeployParam deployParam, Runnable runnable) {
        // Success here only means the task was accepted by es. A rejection is logged and rethrown
        // as KDException to the caller.
        long taskId = deployParam.getTaskId();
        String ver = deployParam.getFullVer();
        try {
            es.execute(runnable);
        } catch (Exception e) {
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(taskId,ver,DeployCategory.Package,String.format(ResManager.loadKDString("taskId:%1$s ,投入线程池异常，可能是线程数已满，堆栈：%2$s", "MQDeployServiceImpl_65", BOS_MSERVICE_FORM), taskId, msg), e);
            throw new KDException(msg);
        }
        Map<String,Object> retMap = new HashMap<>(10);
        retMap.put(SUCCESS, true);
        return retMap;
    }

    /**
     * 校验回滚到版本是否为系统版本或者跨版本降级
     * 1.若降级版本大于系统版本,则不能降级
     * 2.若系统版本为1.0.0,降级版本为2.0.0，不能回滚
     *
     * @return 校验通过返回true
     */
    private  boolean checkReduceVer (long taskId,String ver,String lowerVer){
        // Both versions are padded with zeros to the same length and compared part by part. The
        // check fails when lowerVer is greater or its first part is smaller. Examples: ver 2.1.3
        // with lower 2.1 compares [2,1,0] to [2,1,3] and passes. Lower 1.9.9 against 2.0.0 fails
        // on the first part. Lower 2.2 against 2.1.3 fails as greater. A non-numeric part fails
        // through the catch.
        boolean checkPassed = false;
        try {
            if (kd.bos.util.StringUtils.isBlank(ver) || kd.bos.util.StringUtils.isBlank(lowerVer)){
                checkPassed = false;
            } else{
                String[] lowerVerStrs = lowerVer.split("\\.");
                String[] verStrs = ver.split("\\.");
                int length = verStrs.length;
                if(lowerVerStrs.length > verStrs.length){
                    length = lowerVerStrs.length;
                }
                // 位数少的版本号补0，如2.1与2.1.3比较时视为2.1.0
                Integer[] intLowerVers = new Integer[length];
                for (int i = 0; i < length; i++) {
                    intLowerVers[i] = i < lowerVerStrs.length ? Integer.parseInt(lowerVerStrs[i]) : 0;
                }
                Integer[] intVers = new Integer[length];
                for (int i = 0; i < length; i++) {
                    if (i >= verStrs.length){
                        intVers[i] = 0;
                    } else{
                        intVers[i] = Integer.parseInt(verStrs[i]);
                    }
                }
                //循环比较降级版本与系统版本
                int result = 0;
                for (int i = 0; i < length; i++) {
                    if (intLowerVers[i] > intVers[i]) {
                        result = 1;
                        break;
                    } else if (intLowerVers[i] < intVers[i]) {
                        result = -1;
                        break;
                    }
                }
                //降级版本大于系统版本或者为跨版本降级
                if (result == 1 || intLowerVers[0] < intVers[0]){
                    checkPassed = false;
                    String msg = String.format(ResManager.loadKDString("回滚版本%1$s大于系统版本%2$s或者跨版本降级，不能回滚！", "MQDeployServiceImpl_66", BOS_MSERVICE_FORM), lowerVer, ver);
                    DeployLog.info(taskId, ver, DeployCategory.Package, msg);
                } else {
                    checkPassed = true;
                    DeployLog.info(taskId, ver, DeployCategory.Package, ResManager.loadKDString("Standard Version 校验通过...","StandardVersion_1",BOS_MSERVICE_FORM));
                }
            }
        } catch (Exception e) {
            checkPassed = false;
            String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            String msg = String.format(ResManager.loadKDString("检查版本出错，堆栈：%s", "StandardVersion_2", BOS_MSERVICE_FORM), stackMsg);
            DeployLog.error(taskId, lowerVer, DeployCategory.Package, msg, e);
        }
        return checkPassed;
    }

    /**
     * 检查部署表新增的字段是否存在
     * @return yes 已经存在,no不存在
     */
    private boolean isExistField() {
        // The FRELEASETIME column marks an up-to-date deploy table. An empty column list, as for a
        // missing table, also returns false, which triggers checkTable in deployDM.
        List<String> fields = DB.getColumnNames(DBRoute.meta,"T_BAS_DEPLOYINFO");
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        if (fields.contains("FRELEASETIME")) {
            return true;
        }
        return false;
    }

    private String getErrorMsg(Exception e) {
        String err = e.getMessage();
        if (StringUtils.isBlank(err)) {
            err = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        return err;
    }

    private void deprecatedMethodCheck() {
        // Only the exact text "true" (any case) enables deprecated methods; a missing property
        // means false.
        boolean execDeprecated = Boolean.parseBoolean(System.getProperty(EXEC_DEPRECATEDMETHOD, "false"));
        if (!execDeprecated) {
            throw new KDException(BosErrorCode.methodInvocation, new Object[]{"deprecated method access."});
        }
    }

    private static final HostnameVerifier DO_NOT_VERIFY = new InnerHostnameVerifier();

    /**
     * Looks up the default verifier at each call, so it follows any later
     * HttpsURLConnection.setDefaultHostnameVerifier.
     */
    static class InnerHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * 重新设置ssl连接socket启用的协议
     *
     */
    static class CustomSSLSocketFactory extends SSLSocketFactory
    {
        /**
         * All cipher-suite queries and socket creation are delegated to this factory. Each
         * createSocket variant only replaces the protocol list of the socket it returns.
         */
        private final SSLSocketFactory base;

        public CustomSSLSocketFactory(SSLSocketFactory base)
        {
            this.base = base;
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            return base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return base.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
        {
            SSLSocket socket =  (SSLSocket) base.createSocket(s, host, port, autoClose);
            // setEnabledProtocols replaces the socket's list with these four names, and it throws
            // IllegalArgumentException if the JVM does not support one of them.
            socket.setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            SSLSocket socket =  (SSLSocket) base.createSocket(host, port);
            socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            SSLSocket socket =  (SSLSocket) base.createSocket(host, port, localHost, localPort);
            socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            SSLSocket socket =  (SSLSocket) base.createSocket(host, port);
            socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            SSLSocket socket =  (SSLSocket) base.createSocket(address, port, localAddress, localPort);
            socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"});
            return socket;
        }
    }

    private static String cleanString(String str) {
        if (str == null) {
            return null;
        }
        // First replaces "../" with "#", then maps each character through cleanChar. Example:
        // "/tmp/a b" stays the same and "a*b" becomes "a%b".
        str  = str.replace("../","#");
        // 清理可以通过路径改写进行攻击的非法字符
        StringBuilder cleanString = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            cleanString.append(cleanChar(str.charAt(i)));
        }
        return cleanString.toString();
    }

    /**
     * Keeps ASCII digits and letters, "/ . - : _ ~", space and backslash. Every other character,
     * including non-ASCII letters such as 'é', becomes '%'.
     */
    private static char cleanChar(char c) {

        // 0 - 9
        for (int i = 48; i < 58; ++i) {
            if (c == i) {
                return (char) i;
            }
        }

        // 'A' - 'Z'
        for (int i = 65; i < 91; ++i) {
            if (c == i) {
                return (char) i;
            }
        }

        // 'a' - 'z'
        for (int i = 97; i < 123; ++i) {
            if (c == i) {
                return (char) i;
            }
        }

        // other valid characters
        switch (c) {
            case '/':
                return '/';
            case '.':
                return '.';
            case '-':
                return '-';
            case ':':
                return ':';
            case '_':
                return '_';
            case ' ':
                return ' ';
            case '~':
                return '~';
            default:
                // Compares the character, as a one-character string, with a single backslash, so
                // Windows path separators are kept.
                if ((c + "").equals("\\")) {
                    return c;
                }
                return '%';
        }
    }

    /**
     * 记录MC的内容
     *
     * @param content 记录内容
     */
    private void logInfo(String content, String method) {
        // Log lines take the form "<method>_<content>".
        log.info(String.format("%s_%s", method, content));
    }

    private boolean checkParam(Map<String, Object> param) {

        Map<String, String> header = new HashMap<>(1);
        header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);

        String dmUrl = (String) param.get("dmurl");
        String uid = (String) param.get("uid");

        Map<String, Object> params = new HashMap<>(1);
        params.put("dmurl", dmUrl);
        params.put("uid", uid);

        String host = System.getProperty(MC_SERVER_URL);

        JSONArray checkUid = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String sHttpResponse = MCApiUtil.callMcApiService("kapi/v2/mc/upgrade/checkUid", "text/json", header, params, 60);
                logInfo(String.format("checkUid res:%s", sHttpResponse), "checkParam");
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    return resp.get("status") == null ? false : (boolean) resp.get("status");
                } else {
                    return false;
                }
            } catch (Exception e) {
                log.warn("mc升级参数检查出现异常", e);
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Runs a before or after package deploy on dpAfterEs. The submitting request's context is
     * installed first so the service acts for the same account. Failures are only written through
     * logInfo.
     */
    public class DeployPackageRunnable implements Runnable {
        private final Log loger = LogFactory.getLog(DeployRunnable.class);
        private DeployPackageParam dpParam;
        private RequestContext ctx;

        public DeployPackageRunnable(RequestContext ctx, DeployPackageParam dpParam) {
            this.dpParam = dpParam;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            String result = "";
            // copyAndSet must come before any service call, because worker threads do not carry
            // the caller's context.
            RequestContext.copyAndSet(ctx);
            DeployPackageServiceImpl deployPackageService = new DeployPackageServiceImpl();
            try {
                if (dpParam.getType() == DeployPackageType.Before.getValue()) {
                    deployPackageService.deployPackageBefore(dpParam);
                } else {
                    deployPackageService.deployPackageAfter(dpParam);
                }
            } catch (Exception e) {
                result = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("deployPackage未知的异常中断", "MQDeployServiceImpl_67", BOS_MSERVICE_FORM)).toString();
                logInfo(result, "DeployPackageRunnable.run");
            }
        }
    }

    /**
     * Runs rebuildApps for one task on es, under the captured context.
     */
    public class RebuildRunnable implements Runnable {
        private final Log loger = LogFactory.getLog(RebuildRunnable.class);
        private long id;
        private RequestContext ctx;
        private String ver;
        private String apps;

        public RebuildRunnable(RequestContext ctx, long id, String ver, String apps) {
            this.id = id;
            this.ctx = ctx;
            this.ver = ver;
            this.apps = apps;
        }

        @Override
        public void run() {
            String result = "";
            RequestContext.copyAndSet(ctx);
            try {
                // Uses a new service instance. rebuildApps records its own failures in
                // DeployState, so this catch only logs what escapes it.
                MQDeployServiceImpl deployService = new MQDeployServiceImpl();
                deployService.rebuildApps(id, ver, apps);
            } catch (Exception e) {
                result = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("rebuild apps error, 未知的异常中断，重建元数据失败。", "MQDeployServiceImpl_47", BOS_MSERVICE_FORM)).toString();
                DeployLog.error(id, ver, DeployCategory.Package, result, e);
            }
        }
    }

    /**
     * Runs deployDM on es under the captured request context. Anything thrown out of deployDM is
     * logged and saved as an error deploy info, so the task shows a stored failure.
     */
    public class DeployRunnable implements Runnable {
        private final Log loger = LogFactory.getLog(DeployRunnable.class);
        private DeployParam deployParam;
        private RequestContext ctx;

        public DeployRunnable(RequestContext ctx, DeployParam deployParam) {
            this.deployParam = deployParam;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            String result = "";
            RequestContext.copyAndSet(ctx);
            MQDeployServiceImpl deployService = new MQDeployServiceImpl();
            try {
                deployService.deployDM(deployParam);
            } catch (Exception e) {
                result = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("Deploy dm error,未知的异常中断，zip包部署升级失败。", "MQDeployServiceImpl_46", BOS_MSERVICE_FORM)).toString();
                try {
                    DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, result, e);
                    // The save has its own catch, so a second failure is only logged and does not
                    // escape the worker thread.
                    DeployPackageInfo.saveErrorDeployInfo(deployParam.getTaskId(), deployParam.getFullVer(), null);
                } catch (Exception e2) {
                    loger.error("Deploy dm error and save error DeployInfo error.", e2);
                }
            }
        }
    }
}
