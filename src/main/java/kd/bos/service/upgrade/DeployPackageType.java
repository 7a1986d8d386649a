/*
 * Two task types with fixed int codes read through getValue: Before is 0, After is 1.
 */
package kd.bos.service.upgrade;

/**
 * 部署包任务类型：一组DM部署之前(Before)或之后(After)
 */
public enum DeployPackageType {
    Before(0),
    After(1);

    private final int value;

    DeployPackageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
