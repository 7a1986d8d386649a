/*
 * Keeps a deployment task's progress, instance id, resend state and rebuild status and result in a
 * distributed cache, one entry per field. Each key is built from a fixed prefix, the field name
 * and the task id. Separate DeployState objects made for the same task id therefore read and write
 * the same entries. Every write goes through put with MQDeployServiceImpl.CACHE_TIMEOUT.
 */
package kd.bos.service.upgrade.entity;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.service.upgrade.MQDeployServiceImpl;

/**
 * 部署任务的运行状态，按任务 id 存放在分布式缓存中
 */
public class DeployState {
    private static final String BOS_DEPLOY_CACHE = "bos_deploy_cache_";
    private static final String DEPLOY_PROGRESS = "deploy_progress";
    private static final String DEPLOY_INSTANCE_ID = "deploy_instance_id";
    private static final String DEPLOY_REBUILD_STATUS = "deploy_rebuild_status";
    private static final String DEPLOY_REBUILD_RESULT = "deploy_rebuild_result";

    private final long taskId;
    private final DistributeSessionlessCache cache;

    public DeployState(long taskId) {
        this.taskId = taskId;
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    }

    private String key(String name) {
        // For example task id 42 and name deploy_progress give the key
        // bos_deploy_cache_deploy_progress_42.
        return BOS_DEPLOY_CACHE + name + "_" + taskId;
    }

    private void put(String name, Object value) {
        cache.put(key(name), value, MQDeployServiceImpl.CACHE_TIMEOUT);
    }

    public void setDeployInstanceId(String instanceId) {
        put(DEPLOY_INSTANCE_ID, instanceId);
    }

    public String getDeployInstanceId() {
        return (String) cache.get(key(DEPLOY_INSTANCE_ID));
    }

    public void setProgress(int progress) {
        put(DEPLOY_PROGRESS, progress);
    }

    public int getPropgress() {
        Object progress = cache.get(key(DEPLOY_PROGRESS));
        // A missing entry reads as 0; the value goes through toString, so an Integer and a numeric
        // String both parse, while non-numeric text throws NumberFormatException.
        return progress == null ? 0 : Integer.parseInt(progress.toString());
    }

    public void setDeployResendState(String state) {
        // The name of this entry comes from MQDeployServiceImpl, but the key is still scoped by
        // this task id like every other field.
        put(MQDeployServiceImpl.DEPLOY_RESEND_STATE, state);
    }

    public String getDeployResendState() {
        return (String) cache.get(key(MQDeployServiceImpl.DEPLOY_RESEND_STATE));
    }

    public void setDeployRebuildStatus(String status) {
        put(DEPLOY_REBUILD_STATUS, status);
    }

    public String getDeployRebuildStatus() {
        return (String) cache.get(key(DEPLOY_REBUILD_STATUS));
    }

    public void setDeployRebuildResult(String result) {
        put(DEPLOY_REBUILD_RESULT, result);
    }

    public String getDeployRebuildResult() {
        return (String) cache.get(key(DEPLOY_REBUILD_RESULT));
    }

    /**
     * 部署结束，进度置为 100
     */
    public void finish() {
        setProgress(100);
    }
}
