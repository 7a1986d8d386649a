/*
 * Upgrade plugin that forwards the before- and after-SQL calls to another IUpgradePlugin named by
 * class name. setDispatchParams sets cloud, app and class name and drops any earlier instance. The
 * first forwarded call then creates the class through its no-arg constructor, and later calls
 * reuse it until the parameters change again.
 */
package kd.bos.service.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 标准升级插件：按分发参数(云、应用、插件类名)把脚本执行前后的调用转给插件类
 */
public class StandUpgradePlugin implements IUpgradePlugin {
    private static final Log log = LogFactory.getLog(StandUpgradePlugin.class);
    private String cloud;
    private String app;
    private String pluginName;
    private IUpgradePlugin plugin;

    public void setDispatchParams(String cloud, String app, String pluginName) {
        this.cloud = cloud;
        this.app = app;
        this.pluginName = pluginName;
        // Clearing the instance makes the next call create the newly named class instead of
        // keeping the old one.
        this.plugin = null;
    }

    @Override
    public UpgradeResult beforeExecuteSql(String version, String iteration, String dbKey, String ksqlName) {
        return getPlugin().beforeExecuteSql(version, iteration, dbKey, ksqlName);
    }

    @Override
    public UpgradeResult afterExecuteSql(String version, String iteration, String dbKey, String ksqlName) {
        return getPlugin().afterExecuteSql(version, iteration, dbKey, ksqlName);
    }

    @Override
    public String getClassQualifiedName() {
        return pluginName;
    }

    /**
     * 加载并实例化插件类，同一分发参数下前后调用使用同一实例
     */
    private IUpgradePlugin getPlugin() {
        if (plugin == null) {
            log.info(String.format("dispatch upgrade plugin %s, cloud:%s, app:%s", pluginName, cloud, app));
            try {
                Class<?> cls = Class.forName(pluginName);
                plugin = (IUpgradePlugin) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDException(e, BosErrorCode.bOS, new Object[]{String.format(ResManager.loadKDString("升级插件%1$s创建失败(cloud:%2$s, app:%3$s)：%4$s", "StandUpgradePlugin_0", "bos-mservice-form"), pluginName, cloud, app, e.getMessage())});
            }
        }
        return plugin;
    }
}
