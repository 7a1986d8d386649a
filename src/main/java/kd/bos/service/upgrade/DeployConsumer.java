package kd.bos.service.upgrade;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageQueue;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.service.upgrade.after.DeployPackageServiceImpl;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployState;

/**
 * 部署队列的消费者：执行与线程池任务相同的部署、重建元数据、部署包任务。
 * 同一任务第二次到达(消息被重新投递)时只记录重发状态，不再重复执行。
 */
public class DeployConsumer implements MessageQueue.MessageConsumer {
    private static final Log log = LogFactory.getLog(DeployConsumer.class);
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    // 本实例已接收的任务
    private static final Set<Long> received = ConcurrentHashMap.newKeySet();

    /**
     * 在部署队列上注册消费者
     */
    public static void register() {
        MessageQueue.subscribe(DeployPublisher.QUEUE, new DeployConsumer());
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend) {
        long taskId;
        String ver;
        if (message instanceof DeployParam) {
            taskId = ((DeployParam) message).getTaskId();
            ver = ((DeployParam) message).getFullVer();
        } else if (message instanceof DeployPackageParam) {
            taskId = ((DeployPackageParam) message).getId();
            ver = ((DeployPackageParam) message).getVer();
        } else {
            Map<String, Object> param = (Map<String, Object>) message;
            taskId = (long) param.get("id");
            ver = new MQDeployServiceImpl().getVer();
            ver = kd.bos.dataentity.utils.StringUtils.isBlank(ver) ? " " : ver;
        }
        if (!received.add(taskId) || resend) {
            // 任务被重新消费，原微服务可能被重启
            new DeployState(taskId).setDeployResendState("1");
            DeployLog.warn(taskId, ver, DeployCategory.Package, String.format(ResManager.loadKDString("DeployConsumer: taskid %1$s 被重新投递(messageId:%2$s)，不再重复执行。", "DeployConsumer_2", BOS_MSERVICE_FORM, new Object[0]), taskId, messageId));
            return;
        }
        if (message instanceof DeployParam) {
            deploy((DeployParam) message);
        } else if (message instanceof DeployPackageParam) {
            deployPackage((DeployPackageParam) message);
        } else {
            rebuild(taskId, ver, (String) ((Map<String, Object>) message).get("apps"));
        }
    }

    /**
     * 部署DM包，与 MQDeployServiceImpl.DeployRunnable 相同
     *
     * @param deployParam 部署参数
     */
    public static void deploy(DeployParam deployParam) {
        try {
            new MQDeployServiceImpl().deployDM(deployParam);
        } catch (Exception e) {
            String result = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("Deploy dm error,未知的异常中断，zip包部署升级失败。", "DeployConsumer_1", BOS_MSERVICE_FORM, new Object[0])).toString();
            try {
                DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, result, e);
                DeployPackageInfo.saveErrorDeployInfo(deployParam.getTaskId(), deployParam.getFullVer(), null);
            } catch (Exception e2) {
                log.error("Deploy dm error and save error DeployInfo error.", e2);
            }
        }
    }

    private void deployPackage(DeployPackageParam dpParam) {
        DeployPackageServiceImpl deployPackageService = new DeployPackageServiceImpl();
        try {
            if (dpParam.getType() == DeployPackageType.Before.getValue()) {
                deployPackageService.deployPackageBefore(dpParam);
            } else {
                deployPackageService.deployPackageAfter(dpParam);
            }
        } catch (Exception e) {
            log.error(ExceptionHandler.HandlerErr(e, ResManager.loadKDString("deployPackage未知的异常中断", "MQDeployServiceImpl_67", BOS_MSERVICE_FORM, new Object[0])).toString(), e);
        }
    }

    private void rebuild(long taskId, String ver, String apps) {
        try {
            new MQDeployServiceImpl().rebuildApps(taskId, ver, apps);
        } catch (Exception e) {
            String result = ExceptionHandler.HandlerErr(e, ResManager.loadKDString("rebuild apps error, 未知的异常中断，重建元数据失败。", "MQDeployServiceImpl_47", BOS_MSERVICE_FORM, new Object[0])).toString();
            DeployLog.error(taskId, ver, DeployCategory.Package, result, e);
        }
    }
}
