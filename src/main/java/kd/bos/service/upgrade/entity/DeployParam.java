/*
 * Carries the settings of one deploy request: the task and package it belongs to, which apps and
 * version to deploy, and flags for undo, SQL-only translation, big-table packs, gray group and
 * upgrade phase. Most fields are set through setters after construction. The nine-argument
 * constructor fills only the basic request fields.
 */
package kd.bos.service.upgrade.entity;

import java.util.Map;
import java.util.Set;

import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.core.UpgradePhase;

/**
 * 部署参数
 */
public class DeployParam {
    // 部署任务 id
    private long taskId;
    // 部署版本，x.y.z
    private String fullVer;
    // 请求中的原始版本号
    private String innerFullVer;
    // 部署包地址
    private String dmUrl;
    // 要部署的应用，逗号分隔，空表示全部
    private String appIds;
    // 产品编码
    private String productNumber;
    // 产品名称
    private String productName;
    // 开发商
    private String isv;
    // 依赖的应用版本：应用编码 -> 要求的最低版本
    private Map<String, String> relyOn;
    // 部署类别
    private int category;
    // 部署包是否为已解压的目录
    private boolean unzip;
    // 部署包 md5，用于复用临时目录
    private String dmSecret;
    // 所属部署包 id
    private long deployPackagetId;
    // 是否执行逆向脚本
    private boolean undo;
    // 是否本地 zip 文件
    private boolean local;
    // 仅转换 SQL，不执行
    private boolean transSqlOnly;
    // 是否大表刷库包
    private boolean bigTablePack;
    // 灰度发布的应用分组
    private String appGroup;
    // 是否全局灰度
    private boolean allAppGray;
    // 版本名称
    private Map<String, String> verCaption;
    // 多语言包语言标识
    private String localeId;
    // 升级阶段
    private UpgradePhase upgradePhase;
    // 升级包名称
    private String pkName;
    // 预执行类型
    private int preExecType;
    // 预执行的部署脚本
    private Set<String> deployScripts;
    // 转换 SQL 的输出目录
    private String tempDir;
    // 升级策略
    private UpgradeStrategy upgradeStrategy;

    public DeployParam() {
    }

    /**
     * Fields not listed here keep Java defaults: false for flags, 0 for numbers, and null for
     * objects such as appGroup, upgradePhase and tempDir.
     */
    public DeployParam(long taskId, String fullVer, String dmUrl, String appIds, String productNumber, String productName, String isv, Map<String, String> relyOn, int category) {
        this.taskId = taskId;
        this.fullVer = fullVer;
        this.dmUrl = dmUrl;
        this.appIds = appIds;
        this.productNumber = productNumber;
        this.productName = productName;
        this.isv = isv;
        this.relyOn = relyOn;
        this.category = category;
    }

    /**
     * DeployDataModel.finishGray uses this id as the log key for its release and stop messages.
     */
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Also the version that finishGray passes to DeployLog.
     */
    public String getFullVer() {
        return fullVer;
    }

    public void setFullVer(String fullVer) {
        this.fullVer = fullVer;
    }

    public void setInnerFullVer(String innerFullVer) {
        this.innerFullVer = innerFullVer;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public String getIsv() {
        return isv;
    }

    public Map<String, String> getRelyOn() {
        return relyOn;
    }

    public int getCategory() {
        return category;
    }

    public boolean isUnzip() {
        return unzip;
    }

    public void setUnzip(boolean unzip) {
        this.unzip = unzip;
    }

    public String getDmSecret() {
        return dmSecret;
    }

    public void setDmSecret(String dmSecret) {
        this.dmSecret = dmSecret;
    }

    public void setDeployPackagetId(long deployPackagetId) {
        this.deployPackagetId = deployPackagetId;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isTransSqlOnly() {
        return transSqlOnly;
    }

    public void setTransSqlOnly(boolean transSqlOnly) {
        this.transSqlOnly = transSqlOnly;
    }

    public boolean isBigTablePack() {
        return bigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    /**
     * finishGray reads the group from here. When stopping a gray, the group becomes part of backup
     * table names and must pass DmCheckUtils.checkAppGroup, otherwise stopGray returns result "0".
     */
    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }

    public void setVerCaption(Map<String, String> verCaption) {
        this.verCaption = verCaption;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public UpgradePhase getUpgradePhase() {
        return upgradePhase;
    }

    /**
     * Takes a constant; a string phase type can be turned into one with UpgradePhase.valueOfType,
     * which throws on unknown types.
     */
    public void setUpgradePhase(UpgradePhase upgradePhase) {
        this.upgradePhase = upgradePhase;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public void setPreExecType(int preExecType) {
        this.preExecType = preExecType;
    }

    public void setDeployScripts(Set<String> deployScripts) {
        this.deployScripts = deployScripts;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public UpgradeStrategy getUpgradeStrategy() {
        return upgradeStrategy;
    }

    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }
}
