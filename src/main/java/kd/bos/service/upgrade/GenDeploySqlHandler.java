/*
 * Accepts a request to produce translated deploy SQL, and either starts a background job or
 * reports on a job started earlier. genDeploySql routes on the "type" key. "s" reads the job's
 * state through GenDeploySqlTaskState. Any other value validates the params, allocates a global
 * id, sets a per-account submission marker in a distributed cache, prepares a temp directory and
 * hands a GenDeploySqlRunnable to a single-thread executor. The runnable calls
 * MQDeployServiceImpl.deployDM once per dm URL, zips the output directory and uploads the zip to
 * the temp file cache. It then records success or failure under the task id, which callers poll
 * with type "s".
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.threads.ThreadPools;

/**
 * 接收到请求后,异步执行,不必等待结果；后台调用MQDeployServiceImpl生成转换后的SQL。
 */
public class GenDeploySqlHandler {

    private static final Log log = LogFactory.getLog(GenDeploySqlHandler.class);
    private static final String PARAMS = "params";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String DMURLS = "dmurls";
    /**
     * The pool has one worker thread, so accepted jobs run one after another in submission order,
     * never side by side.
     */
    private static ExecutorService genDpSqlEs = ThreadPools.newExecutorService("MQDeployServiceImpl-GenSql-Thread", 1);
    private static final String GEN_SQL_LOCK_REGION = "GEN_SQL_LOCK";
    //并发提交任务加锁
    private static final String START_TASK = "GenDeploySqlHandler-startTask";
    /**
     * Only the marker's presence is checked, never this value; LOCK_TIME_OUT is passed to
     * cache.put as the expiry, and the rejection message tells users it is 30 seconds.
     */
    private static final String LOCK_VAL = "1";
    private static final int LOCK_TIME_OUT = 30;
    //并发提交任务缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().
            getDistributeSessionlessCache(GEN_SQL_LOCK_REGION, new DistributeCacheHAPolicy());

    /**
     * Protected, so instances are created only from this package or by subclasses.
     */
    protected GenDeploySqlHandler() {
    }

    /**
     * 生成部署SQL。支持异步查询（type=s时查询任务状态）。
     *
     * @param params 部署参数，type=s时返回任务状态
     * @return 部署结果或任务状态
     */
    protected Map<String, Object> genDeploySql(Map<String, Object> params) {

        log.info("receive request ，params:" + SerializationUtils.toJsonString(params));
        String type = (String) params.get("type");
        // "s" is the only value that queries; a null or any other type starts a new job.
        if ("s".equals(type)) {
            return queryTaskStatus(params);
        }
        return genDeploySqlDefault(params);
    }

    /**
     * 查询任务状态。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> queryTaskStatus(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
        // The task id must arrive as a String inside the nested "params" map; any other type makes
        // the cast throw ClassCastException.
        String taskIdStr = param != null ? (String) param.get("taskId") : null;
        if (StringUtils.isBlank(taskIdStr)) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, ResManager.loadKDString("taskId不能为空。", "GenDeploySqlHandler_2", BOS_MSERVICE_FORM));
            return result;
        }
        long taskId;
        try {
            taskId = Long.parseLong(taskIdStr);
        } catch (NumberFormatException e) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, ResManager.loadKDString("taskId格式非法。", "GenDeploySqlHandler_3", BOS_MSERVICE_FORM));
            return result;
        }
        // init is false so that reading state never overwrites the stored status with
        // STATUS_EXECUTING.
        GenDeploySqlTaskState taskState = new GenDeploySqlTaskState(taskId, false);
        String status = taskState.getStatus();
        // A null status means nothing is cached for this id, either because it was never submitted
        // or because its entry has expired.
        if (status == null) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, ResManager.loadKDString("任务不存在或已过期，请重新执行。", "GenDeploySqlHandler_4", BOS_MSERVICE_FORM));
            // The numeric "status" values mirror the string constants in GenDeploySqlTaskState: 2
            // executing, 1 success, 0 failed or absent.
            result.put("status", 0);
            return result;
        }
        switch (status) {
            case GenDeploySqlTaskState.STATUS_EXECUTING:
                result.put(SUCCESS, true);
                result.put(MESSAGE, ResManager.loadKDString("任务正在执行中，请稍后查询。", "GenDeploySqlHandler_5", BOS_MSERVICE_FORM));
                result.put("status", 2);
                break;
            case GenDeploySqlTaskState.STATUS_SUCCESS:
                result.put(SUCCESS, true);
                result.put(MESSAGE, ResManager.loadKDString("任务已完成。", "GenDeploySqlHandler_6", BOS_MSERVICE_FORM));
                result.put("status", 1);
                // The download URL is returned only in the success case; markSuccess stores it
                // before the status, so it is present once the status reads success.
                result.put("url", taskState.getUrl());
                break;
            case GenDeploySqlTaskState.STATUS_FAILED:
                result.put(SUCCESS, false);
                result.put(MESSAGE, taskState.getErrorMsg());
                result.put("status", 0);
                break;
            // An unrecognised status gets no "status" key in the response.
            default:
                result.put(SUCCESS, false);
                result.put(MESSAGE, ResManager.loadKDString("未知任务状态。", "GenDeploySqlHandler_8", BOS_MSERVICE_FORM));
                break;
        }
        return result;
    }

    /**
     * 生成默认部署SQL，异步执行。
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> genDeploySqlDefault(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
        if (param == null) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到params", "MQDeployServiceImpl_25", BOS_MSERVICE_FORM));
            return result;
        }
        // dmurls must be a non-empty list, one deploy call is made per entry.
        List<String> dmUrls = (List<String>) param.get(DMURLS);
        if (dmUrls == null || dmUrls.isEmpty()) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, " dmurls cant be null or empty !");
            return result;
        }
        String ver = (String) param.get("ver");
        // The caller's raw version string is kept and later passed as innerFullVer, while the
        // normalised form becomes fullVer.
        String fullVer = ver;
        // 传入版本号为主版本加次版本<xx.yy>，统一为<xx.yy.0>
        ver = formatFullVer(ver);
        // The normalised version and the new id are written back into the caller's nested params
        // map.
        param.put("ver", ver);
        // This one id serves as the DeployLog key, the task-state key and the taskId returned to
        // the caller.
        long id = DB.genGlobalLongId();
        param.put("id", id);
        // The begin entry is written before the submission marker is checked, so a rejected
        // request still logs this line under its new id.
        DeployLog.info(id, ver, DeployCategory.Package,
                String.format("taskId:%s begin GenDeploySql runnable!", id));

        String path = "";
        GenDeploySqlTaskState taskState = null;
        try {
            // The marker key is per account, e.g. "GenDeploySqlHandler-startTask_" followed by the
            // account id, so different accounts do not block each other.
            // The read and the write of the marker run under one lock, so of two requests that
            // arrive together on this instance only the first passes.
            synchronized (GenDeploySqlHandler.class) {
                String lock = (String) cache.get(String.format("%s_%s", START_TASK, RequestContext.get().getAccountId()));
                if (lock != null) {
                    result.put(SUCCESS, false);
                    result.put(MESSAGE, ResManager.loadKDString("30秒内只允许提交一个任务，需间隔30秒后再提交新任务，请先查看之前提交的任务是否完成。", "GenDeploySqlHandler_1", BOS_MSERVICE_FORM));
                    return result;
                }
                // The marker is never removed and only expires, so the same account must wait out the
                // timeout even if its previous job has already finished.
                cache.put(String.format("%s_%s", START_TASK, RequestContext.get().getAccountId()), LOCK_VAL, LOCK_TIME_OUT);
            }


            // This constructor stores STATUS_EXECUTING at once, so a query made before the worker
            // starts still reports status 2.
            taskState = new GenDeploySqlTaskState(id);
            // The job writes into ".../genTransSql-<millis>-<random>/transSql", and the zip
            // becomes the sibling "transSql.zip", which is the path + ".zip" shown in the reply.
            path = MQDeployServiceImpl.createTempDir("genTransSql-" + System.currentTimeMillis() + "-").getAbsolutePath() + File.separator + "transSql";
            MQDeployServiceImpl.createTempDirMD5(new File(path));
            // execute only queues the job, and this method returns without waiting for it.
            genDpSqlEs.execute(new GenDeploySqlRunnable(dmUrls, id, ver, fullVer, path, taskState));
        } catch (Exception e) {
            String msg = " genSql error fail to create tmp dir or fail to start runnable ";
            log.error(msg, e);
            // taskState is still null if the failure came from the cache calls before it was
            // created; then nothing is recorded for the id and only this response reports the
            // error.
            if (taskState != null) {
                taskState.markFailed(msg + e.getMessage());
            }
            result.put(SUCCESS, false);
            result.put(MESSAGE, msg);
            return result;
        }

        // Every failure path above returns early, so reaching here means the job was accepted.
        result.put(SUCCESS, true);
        // The instance id is included because the temp directory is on this instance's local disk.
        String msg = String.format(ResManager.loadKDString("实例[%1$s]已开始处理，后台完成转换后将存入以下路径：%2$s", "GenDeploySqlHandler_0", BOS_MSERVICE_FORM), Instance.getInstanceId(), path + ".zip");
        result.put(MESSAGE, msg);
        // The id is returned as a string because queryTaskStatus parses it back with
        // Long.parseLong.
        result.put("taskId", String.valueOf(id));
        return result;
    }

    /**
     * 格式化版本号为 xx.yy.zz 格式，缺少第三段时补0。
     */
    private String formatFullVer(String fullVer) {
        // 传入版本号为主版本加次版本<xx.yy>，统一为<xx.yy.0>
        String ver = "";
        // A blank input yields an empty string.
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
     * 异步生成部署SQL并上传文件服务器的任务。
     */
    private static class GenDeploySqlRunnable implements Runnable {
        private final Log log = LogFactory.getLog(GenDeploySqlRunnable.class);
        private List<String> dmUrls;
        private Long id;
        private String ver;
        private String fullVer;
        private String tempDir;
        private GenDeploySqlTaskState taskState;

        public GenDeploySqlRunnable(List<String> dmUrls,
                                    Long id,
                                    String ver,
                                    String fullVer,
                                    String tempDir,
                                    GenDeploySqlTaskState taskState) {
            this.dmUrls = dmUrls;
            this.id = id;
            this.ver = ver;
            this.fullVer = fullVer;
            this.tempDir = tempDir;
            this.taskState = taskState;
        }

        @Override
        public void run() {
            try {
                // 调用部署接口生成转换后的SQL
                MQDeployServiceImpl deployService = new MQDeployServiceImpl();
                log.info(String.format(" start genDeploySql task id:%s ", this.id));
                long ts = System.currentTimeMillis();
                // All URLs are deployed one after another with transSqlOnly set, and all write
                // into the same tempDir, so the zip gathers the output of every URL.
                for (String dmUrl : dmUrls) {
                    DeployParam deployParam = new DeployParam();
                    deployParam.setAppIds("");
                    deployParam.setTaskId(id);
                    deployParam.setFullVer(ver);
                    deployParam.setInnerFullVer(fullVer);
                    deployParam.setDmUrl(dmUrl);
                    deployParam.setTransSqlOnly(true);
                    deployParam.setTempDir(tempDir);
                    deployService.deployDM(deployParam);
                }
                // Zipping and upload use the same derived zip path; a failed zip throws before the
                // upload, which checks that the file exists and records success or failure itself.
                zipTransFile(tempDir);
                uploadToFileServer(tempDir);
                log.info(String.format(" end genDeploySql task id:%s  cost:%s ms", this.id, System.currentTimeMillis() - ts));
            } catch (Exception e) {
                log.error("genDeploySql  error ", e);
                taskState.markFailed(String.format(ResManager.loadKDString("genDeploySql执行异常：%s。", "GenDeploySqlHandler_9", BOS_MSERVICE_FORM), e.getMessage()));
            }
        }

        /**
         * 压缩转换后的SQL文件。
         */
        private void zipTransFile(String tempDir) throws IOException {
            // The zip goes in the parent of tempDir, e.g. "/tmp/genTransSql-1-a/transSql" gives
            // "/tmp/genTransSql-1-a/transSql.zip".
            String zipFilePath = tempDir.substring(0, tempDir.lastIndexOf(File.separator) + 1) + "transSql.zip";
            File file = new File(tempDir);
            // An empty directory is only logged; zipping still runs and produces an archive
            // holding just the root entry.
            if (Objects.requireNonNull(file.listFiles()).length == 0) {
                log.info(" none sql file will be executed !");
            }
            boolean zipSuccess;
            try {
                zipSuccess = zipDirectory(tempDir, zipFilePath);
            } catch (IOException e) {
                zipSuccess = false;
                log.error("zip translated sql file error：", e);
            }
            // The source files are deleted only when every entry was zipped, so after a failure
            // they remain at the path given in the log.
            if (zipSuccess) {
                try {
                    deleteFile(new File(tempDir));
                    log.info("delete temp sql file finish!");
                } catch (Exception e) {
                    log.error("delete temp sql file error ", e);
                }
            }
            log.info(zipSuccess ? " zip success  transSQLFileZip -> " + zipFilePath : " zip failed, check transSQLFileDir -> " + tempDir);
            if (!zipSuccess) {
                throw new IOException(" zip failed, check transSQLFileDir -> " + tempDir);
            }
        }

        /**
         * 上传zip文件到文件服务器。
         */
        private void uploadToFileServer(String tempDir) {
            // This must match the derivation in zipTransFile, or the upload will not find the
            // archive.
            String zipFilePath = tempDir.substring(0, tempDir.lastIndexOf(File.separator) + 1) + "transSql.zip";
            File zipFile = new File(zipFilePath);
            if (!zipFile.exists()) {
                taskState.markFailed(String.format(ResManager.loadKDString("zip文件不存在：%s。", "GenDeploySqlHandler_10", BOS_MSERVICE_FORM), zipFilePath));
                return;
            }
            try (InputStream inputStream = new FileInputStream(zipFile)) {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The cached file is kept for 60*60*24 = 86400 seconds, the same value as the task
                // state's CACHE_TIMEOUT.
                String downloadUrl = tempFileCache.saveAsFullUrl("transSql.zip", inputStream, 60 * 60 * 24);
                taskState.markSuccess(downloadUrl);
                log.info(String.format("taskId:%s upload success, url:%s", id, downloadUrl));
            } catch (Exception e) {
                log.error(String.format("taskId:%s upload to temp file cache failed", id), e);
                taskState.markFailed(String.format(ResManager.loadKDString("文件上传失败：%s。", "GenDeploySqlHandler_11", BOS_MSERVICE_FORM), e.getMessage()));
            }
        }

        /**
         * 压缩指定目录。
         */
        private boolean zipDirectory(String sourceDirPath, String zipFilePath) throws IOException {
            // 设置源文件夹的路径
            Path sourceDir = Paths.get(sourceDirPath);
            // 检查源文件夹是否存在
            if (!Files.exists(sourceDir)) {
                // zipTransFile catches this and treats it as a failed zip.
                throw new IOException("sourceDirPath not exists ! path: " + sourceDirPath);
            }
            // 创建一个ZipOutputStream对象
            AtomicBoolean zipSuccess = new AtomicBoolean(true);
            try (FileOutputStream fos = new FileOutputStream(zipFilePath);
                 ZipOutputStream zipOut = new ZipOutputStream(fos)) {
                // 遍历源文件夹中的所有文件和文件夹
                Files.walk(sourceDir).forEach(path -> {
                    // 获取文件或文件夹在压缩文件中的相对路径
                    try {
                        // Files.walk also yields sourceDir itself, which relativizes to an empty
                        // name, so the first entry is just a separator.
                        String entryName = sourceDir.relativize(path).toString();
                        // 如果是文件夹，则写入目录条目
                        if (Files.isDirectory(path)) {
                            // Directory entries are marked by a trailing File.separator and carry
                            // no data.
                            zipOut.putNextEntry(new ZipEntry(entryName + File.separator));
                            zipOut.closeEntry();
                        } else {
                            // 如果是文件，则读取文件内容并写入到压缩文件中
                            zipOut.putNextEntry(new ZipEntry(entryName));
                            // Files.copy streams the file's bytes into the entry opened just
                            // above.
                            Files.copy(path, zipOut);
                            zipOut.closeEntry();
                        }
                    } catch (IOException e) {
                        // A failing file is logged and skipped, and the walk goes on with the
                        // remaining paths.
                        log.error("zip file error ! path : " + path, e);
                        zipSuccess.set(false);
                    }
                });
            }
            return zipSuccess.get();
        }

        /**
         * 递归删除文件或目录。
         */
        private void deleteFile(File file) {
            // 如果文件或目录不存在，不执行任何操作
            if (file.exists()) {
                // 如果是文件，直接删除
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) { // 如果是目录，递归删除
                    // A directory can only be deleted once it is empty, so its children are
                    // removed first and the directory itself last.
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]); // 递归调用删除方法删除文件
                    }
                    file.delete(); // 删除空目录
                }
            }
        }
    }
}
