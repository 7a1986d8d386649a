/*
 * Runs the app's undo scripts through DeployDataModel's script execution and skips metadata. When
 * appGroup is set, the inherited design backup still runs before the scripts.
 */
package kd.bos.service.upgrade.deploy;

import java.util.List;

import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * 逆向部署：执行部署包中的逆向（undo）脚本代替正向脚本，不部署元数据
 */
public class UndoDataModel extends DeployDataModel {

    @Override
    protected List<DeployScriptInfo> getScripts(DeployAppInfo appInfo) {
        return appInfo.getUndoScriptList();
    }

    @Override
    protected void deployMeta(DeployAppInfo appInfo, String metaFile, DeployResult result) {
        // 逆向部署只回退脚本
    }
}
