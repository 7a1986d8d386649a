/*
 * Version store for the standard product: getVer reads DBVersion, and saveVer writes the deploy
 * param's fullVer with the current time, then clears DBVersion's cache.
 */
package kd.bos.service.upgrade;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 标准产品的数据库版本，存于 T_BAS_DBVERSION
 */
public class StandardVersion extends AbsractVersion {
    public static final String BIZ_NUMBER = "biz";
    public static final String BOS_NUMBER = "bos";

    public StandardVersion(DeployParam deployParam) {
        super(deployParam);
    }

    @Override
    public String getVer() {
        return DBVersion.getVer();
    }

    @Override
    public void saveVer() {
        // Every row is deleted before the insert, so the table holds a single version row.
        DB.execute(DBRoute.meta, "delete from T_BAS_DBVERSION", null);
        DB.execute(DBRoute.meta, "insert into T_BAS_DBVERSION (FVER, FUPGRADETIME) values (?, ?)", new Object[]{getDeployParam().getFullVer(), new Timestamp(System.currentTimeMillis())});
        DBVersion.clearCache();
    }
}
