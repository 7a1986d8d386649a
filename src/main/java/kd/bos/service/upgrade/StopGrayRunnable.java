/*
 * ReleaseGrayRunnable with the release flag fixed to false, so run calls stopGray instead of
 * releaseGray.
 */
package kd.bos.service.upgrade;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 异步停用灰度
 */
public class StopGrayRunnable extends ReleaseGrayRunnable {

    public StopGrayRunnable(RequestContext ctx, DeployParam deployParam) {
        super(ctx, deployParam, false);
    }
}
