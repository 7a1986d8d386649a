package kd.bos.service.upgrade.entity;

/**
 * 部署日志的类别
 */
public enum DeployCategory {
    /**
     * 部署包
     */
    Package
}
