package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.deploy.DeployDataModel;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 异步停用灰度
 */
public class StopGrayRunnable implements Runnable {
    private final RequestContext ctx;
    private final DeployParam deployParam;

    public StopGrayRunnable(RequestContext ctx, DeployParam deployParam) {
        this.ctx = ctx;
        this.deployParam = deployParam;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(ctx);
        long taskId = deployParam.getTaskId();
        String ver = deployParam.getFullVer();
        try {
            Map<String, Object> ret = new DeployDataModel().stopGray(deployParam);
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format("taskId:%s end stopGray runnable! result:%s, message:%s", taskId, ret.get("result"), ret.get("message")));
        } catch (Exception e) {
            DeployLog.error(taskId, ver, DeployCategory.Package, String.format("taskId:%s stopGray runnable error: %s", taskId, e.getMessage()), e);
        }
    }
}
