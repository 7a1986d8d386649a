/*
 * Publishes deploy, rebuild and package tasks to one queue that DeployConsumer reads, logging the
 * returned message id under the task id.
 */
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageQueue;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 部署消息发布：把部署、重建元数据、部署包任务投递到部署队列，由 DeployConsumer 消费
 */
public class DeployPublisher {
    private static final Log log = LogFactory.getLog(DeployPublisher.class);
    /** 部署队列 */
    public static final String QUEUE = "bos_deploy_queue";

    public static void sendMessage(DeployParam param) {
        publish(param, param.getTaskId());
    }

    public static void sendRebuildMessage(Map<String, Object> param) {
        // The map is copied before publishing, so later changes to the caller's map do not reach
        // the message; its id entry is the task id.
        publish(new HashMap<>(param), param.get("id"));
    }

    public static void sendDeployPackageMessage(DeployPackageParam param) {
        publish(param, param.getId());
    }

    private static void publish(Object message, Object taskId) {
        String messageId = MessageQueue.publish(QUEUE, message);
        log.info(String.format("DeployPublisher: taskid %s published to %s, messageId %s", taskId, QUEUE, messageId));
    }
}
