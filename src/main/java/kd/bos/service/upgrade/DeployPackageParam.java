/*
 * Message body for a package deploy task; DeployConsumer uses id as the task id. Id, version, ISV
 * and package name are fixed at construction, while type, appGroup and allAppGray are set
 * afterwards and default to 0, null and false.
 */
package kd.bos.service.upgrade;

/**
 * 部署包任务参数
 */
public class DeployPackageParam {
    // 任务id
    private final long id;
    private final String ver;
    private final String isv;
    // 升级包名称
    private final String pkName;
    // 任务类型，见 DeployPackageType
    private int type;
    // 灰度包命名空间
    private String appGroup;
    // 是否全局灰度
    private boolean allAppGray;

    public DeployPackageParam(long id, String ver, String isv, String pkName) {
        this.id = id;
        this.ver = ver;
        this.isv = isv;
        this.pkName = pkName;
    }

    public long getId() {
        return id;
    }

    public String getVer() {
        return ver;
    }

    public String getIsv() {
        return isv;
    }

    public String getPkName() {
        return pkName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }
}
