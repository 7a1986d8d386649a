/*
 * Consumes the deploy queue that DeployPublisher fills. onMessage reads the task id and version
 * from one of three message shapes, refuses a task this process has already taken or that arrives
 * marked as resent, and otherwise runs the matching MQDeployServiceImpl runnable on the consumer
 * thread with the current request context.
 */
package kd.bos.service.upgrade;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mq.MessageQueue;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployState;

/**
 * 部署队列的消费者：执行与线程池任务相同的部署、重建元数据、部署包任务。
 * 同一任务第二次到达(消息被重新投递)时只记录重发状态，不再重复执行。
 */
public class DeployConsumer implements MessageQueue.MessageConsumer {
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
        MQDeployServiceImpl service = new MQDeployServiceImpl();
        long taskId;
        String ver;
        if (message instanceof DeployParam) {
            taskId = ((DeployParam) message).getTaskId();
            ver = ((DeployParam) message).getFullVer();
        } else if (message instanceof DeployPackageParam) {
            taskId = ((DeployPackageParam) message).getId();
            ver = ((DeployPackageParam) message).getVer();
        } else {
            // Anything that is neither a DeployParam nor a DeployPackageParam is taken as the
            // rebuild map; its id must hold a Long or the cast fails.
            Map<String, Object> param = (Map<String, Object>) message;
            taskId = (long) param.get("id");
            ver = service.getVer();
            ver = StringUtils.isBlank(ver) ? " " : ver;
        }
        // add runs first, so even a resent message records its id; a refused task is only flagged
        // and logged, not run.
        if (!received.add(taskId) || resend) {
            // 任务被重新消费，原微服务可能被重启
            new DeployState(taskId).setDeployResendState("1");
            DeployLog.warn(taskId, ver, DeployCategory.Package, String.format(ResManager.loadKDString("DeployConsumer: taskid %1$s 被重新投递(messageId:%2$s)，不再重复执行。", "DeployConsumer_2", BOS_MSERVICE_FORM), taskId, messageId));
            return;
        }
        // 与线程池方式执行相同的任务
        RequestContext ctx = RequestContext.get();
        if (message instanceof DeployParam) {
            service.new DeployRunnable(ctx, (DeployParam) message).run();
        } else if (message instanceof DeployPackageParam) {
            service.new DeployPackageRunnable(ctx, (DeployPackageParam) message).run();
        } else {
            service.new RebuildRunnable(ctx, taskId, ver, (String) ((Map<String, Object>) message).get("apps")).run();
        }
    }
}
