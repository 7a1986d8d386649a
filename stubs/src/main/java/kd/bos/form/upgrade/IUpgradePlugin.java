/* Stand-in for the platform's upgrade plug-in interface: called before and after the statements of a SQL file are run. */
package kd.bos.form.upgrade;

import kd.bos.service.upgrade.UpgradeResult;

public interface IUpgradePlugin {
    UpgradeResult beforeExecuteSql(String version, String iteration, String dbKey, String ksqlName);

    UpgradeResult afterExecuteSql(String version, String iteration, String dbKey, String ksqlName);

    default String getClassQualifiedName() {
        return getClass().getName();
    }
}
