/*
 * Keeps a generation job's status, download URL and error message as three separate
 * distributed-cache entries keyed by task id, each with a 24-hour expiry. The worker writes
 * through markSuccess or markFailed. The query path builds a second instance over the same id with
 * init false and only reads.
 */
package kd.bos.service.upgrade;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 转译任务状态管理类，存储在分布式缓存中。
 */
public class GenDeploySqlTaskState {
	
	private static final String CACHE_PREFIX = "gen_deploy_sql_task_";
	private static final String STATUS_KEY = "_status";
	private static final String URL_KEY = "_url";
	private static final String ERROR_KEY = "_error";
	private static final int CACHE_TIMEOUT = 86400; // 24h
	
	/**
	 * Status values are the strings "2", "1" and "0", and the handler's switch compares against
	 * them.
	 */
	public static final String STATUS_EXECUTING = "2";
	public static final String STATUS_SUCCESS = "1";
	public static final String STATUS_FAILED = "0";
	
	private final DistributeSessionlessCache cache;
	private final String statusKey;
	private final String urlKey;
	private final String errorKey;
	
	public GenDeploySqlTaskState(long taskId) {
		this(taskId, true);
	}
	
	public GenDeploySqlTaskState(long taskId, boolean init) {
		// For task id 42 the keys are "gen_deploy_sql_task_42_status",
		// "gen_deploy_sql_task_42_url" and "gen_deploy_sql_task_42_error".
		this.statusKey = CACHE_PREFIX + taskId + STATUS_KEY;
		this.urlKey = CACHE_PREFIX + taskId + URL_KEY;
		this.errorKey = CACHE_PREFIX + taskId + ERROR_KEY;
		// Unlike the handler's marker cache, this one is obtained with a null region.
		this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
		// 初始化任务状态为执行中
		if (init) {
			cache.put(statusKey, STATUS_EXECUTING, CACHE_TIMEOUT);
		}
	}
	
	public void setStatus(String status) {
		// Each put resets the 24-hour expiry of that key only.
		cache.put(statusKey, status, CACHE_TIMEOUT);
	}
	
	public String getStatus() {
		return (String) cache.get(statusKey);
	}
	
	public void setUrl(String url) {
		cache.put(urlKey, url, CACHE_TIMEOUT);
	}
	
	public String getUrl() {
		return (String) cache.get(urlKey);
	}
	
	public void setErrorMsg(String msg) {
		cache.put(errorKey, msg, CACHE_TIMEOUT);
	}
	
	public String getErrorMsg() {
		return (String) cache.get(errorKey);
	}
	
	public void markSuccess(String downloadUrl) {
		// 前端轮询时可能拿到中间状态，为保证顺序先存资源，再存状态
		setUrl(downloadUrl);
		setStatus(STATUS_SUCCESS);
	}
	
	public void markFailed(String errorMsg) {
		// The message is stored before the status, so a poller that sees STATUS_FAILED also finds
		// the error text.
		setErrorMsg(errorMsg);
		setStatus(STATUS_FAILED);
	}
}
