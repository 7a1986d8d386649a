/*
 * Runs a gray release or stop on another thread. run copies the caller's request context, calls
 * DeployDataModel.releaseGray or stopGray by the release flag, and logs the returned result and
 * message entries under the task id. StopGrayRunnable reuses it with the flag false.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.deploy.DeployDataModel;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 异步释放灰度；StopGrayRunnable 以同样的方式异步停用灰度
 */
public class ReleaseGrayRunnable implements Runnable {
    private final RequestContext ctx;
    private final DeployParam deployParam;
    // true 释放灰度，false 停用灰度
    private final boolean release;

    public ReleaseGrayRunnable(RequestContext ctx, DeployParam deployParam) {
        this(ctx, deployParam, true);
    }

    /**
     * Protected, so only subclasses and this package can choose stop; the public constructor
     * always releases.
     */
    protected ReleaseGrayRunnable(RequestContext ctx, DeployParam deployParam, boolean release) {
        this.ctx = ctx;
        this.deployParam = deployParam;
        this.release = release;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(ctx);
        long taskId = deployParam.getTaskId();
        String ver = deployParam.getFullVer();
        String action = release ? "releaseGray" : "stopGray";
        try {
            DeployDataModel model = new DeployDataModel();
            Map<String, Object> ret = release ? model.releaseGray(deployParam) : model.stopGray(deployParam);
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format("taskId:%s end %s runnable! result:%s, message:%s", taskId, action, ret.get("result"), ret.get("message")));
        } catch (Exception e) {
            DeployLog.error(taskId, ver, DeployCategory.Package, String.format("taskId:%s %s runnable error: %s", taskId, action, e.getMessage()), e);
        }
    }
}
