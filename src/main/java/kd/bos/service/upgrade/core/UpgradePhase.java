/*
 * Lists the upgrade phases in order, each tied to a string type that valueOfType resolves back to
 * a constant.
 */
package kd.bos.service.upgrade.core;

/**
 * 预升级阶段：准备、预升级、预升级完成、升级前、升级、完成。
 */
public enum UpgradePhase {
    PREPARE("prepare"),
    PRE_UPGRADE("preUpgrade"),
    PRE_UPGRADE_COMPLETED("preUpgradeCompleted"),
    UPGRADE_BEFORE("upgradeBefore"),
    UPGRADE("upgrade"),
    COMPLETED("completed");

    private final String type;

    UpgradePhase(String type) {
        this.type = type;
    }

    /**
     * 按阶段类型取阶段，不区分大小写
     *
     * @param type 阶段类型，如 preUpgrade
     * @return 升级阶段
     */
    public static UpgradePhase valueOfType(String type) {
        // Linear match, e.g. "PREUPGRADE" gives PRE_UPGRADE; null or an unlisted type matches
        // nothing and raises IllegalArgumentException.
        for (UpgradePhase phase : values()) {
            if (phase.type.equalsIgnoreCase(type)) {
                return phase;
            }
        }
        throw new IllegalArgumentException("unknown upgradePhase: " + type);
    }
}
