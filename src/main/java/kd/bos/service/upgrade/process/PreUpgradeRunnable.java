/*
 * Runs one pre-upgrade step for a deployment task as a Runnable. run first installs a copy of the
 * caller's request context and logs the start. For the PRE_UPGRADE and UPGRADE phases it runs a
 * full deployment; for any other phase it only records the phase as a result row in
 * T_BAS_DEPLOYINFO. It then logs the end. recordPhase stamps the task's cached state with this
 * instance id and sets progress to 100 in its finally block, so a status poll sees the task
 * finished even when recording fails.
 */
package kd.bos.service.upgrade.process;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.MQDeployServiceImpl;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployState;

/**
 * 预升级任务：预升级、升级阶段按升级策略部署DM包，其余阶段记录阶段及其结果
 */
public class PreUpgradeRunnable implements Runnable {
    private static final Log log = LogFactory.getLog(PreUpgradeRunnable.class);
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private final DeployParam deployParam;
    // 预升级id
    private final long id;
    private final RequestContext ctx;

    public PreUpgradeRunnable(DeployParam deployParam, long id, RequestContext ctx) {
        this.deployParam = deployParam;
        this.id = id;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        // The runnable may execute on a different thread from its creator, so the captured context
        // is installed before any logging or database access.
        RequestContext.copyAndSet(ctx);
        long taskId = deployParam.getTaskId();
        String ver = deployParam.getFullVer();
        UpgradePhase phase = deployParam.getUpgradePhase();
        DeployLog.info(taskId, ver, DeployCategory.Package, String.format(ResManager.loadKDString("预升级id:%1$s 阶段:%2$s 开始，升级包:%3$s，升级策略:%4$s", "PreUpgradeRunnable_0", BOS_MSERVICE_FORM),
                id, phase, deployParam.getPkName(), deployParam.getUpgradeStrategy()));
        if (phase == UpgradePhase.PRE_UPGRADE || phase == UpgradePhase.UPGRADE) {
            // Calls run directly, so the deployment executes synchronously on this thread and the
            // end log below is written only after it returns.
            new MQDeployServiceImpl().new DeployRunnable(ctx, deployParam).run();
        } else {
            recordPhase(taskId, ver, phase);
        }
        DeployLog.info(taskId, ver, DeployCategory.Package, String.format(ResManager.loadKDString("预升级id:%1$s 阶段:%2$s 结束", "PreUpgradeRunnable_1", BOS_MSERVICE_FORM), id, phase));
    }

    /**
     * 在部署记录表中记录阶段结果，状态查询(p)读取该记录
     */
    private void recordPhase(long taskId, String ver, UpgradePhase phase) {
        DeployState dp = new DeployState(taskId);
        dp.setDeployInstanceId(Instance.getInstanceId());
        try {
            DeployInfo.checkCreateTable();
            // Looks for an existing result of the same task id; null means no row exists yet.
            String result = DB.query(DBRoute.meta, "select FRESULT from T_BAS_DEPLOYINFO where FID = ?", new Object[]{taskId}, rs -> rs.next() ? rs.getString(1) : null);
            // 同一任务已有结果(如部署阶段)时保留其结果
            if (result == null) {
                DeployInfo info = new DeployInfo();
                info.setId(taskId);
                info.setVer(ver);
                info.setProductNumber(deployParam.getProductNumber());
                info.setIsv(deployParam.getIsv());
                info.setDescription(String.format("preUpgrade %s %s", id, phase));
                info.setResult('1');
                // Saves a success row keyed by the task id, with a description naming the
                // pre-upgrade id and the phase.
                DeployPackageInfo.saveDeployPackageInfo(info, info.getClass());
                result = "1";
            }
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format("preUpgrade id:%s phase:%s result:%s", id, phase, result));
        } catch (Exception e) {
            DeployLog.error(taskId, ver, DeployCategory.Package, String.format("preUpgrade id:%s phase:%s error: %s", id, phase, DeployLog.getExceptionStackTraceMessage(e)), e);
            // Any failure, including the table creation above, is logged and turned into an error
            // row; a failure while saving that row is only logged, so no exception leaves run.
            try {
                DeployPackageInfo.saveErrorDeployInfo(taskId, ver, null);
            } catch (Exception e2) {
                log.error("preUpgrade save error DeployInfo error.", e2);
            }
        } finally {
            // Progress 100 is written on success and on failure alike, so the task does not stay
            // looking in progress.
            dp.finish();
        }
    }
}
