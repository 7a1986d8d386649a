/* Stand-in for the platform's DBVersion: reads and caches the standard DB version (T_BAS_DBVERSION, written by StandardVersion) and reads the apps' iterations (T_BAS_APPVERSION). */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBVersion {
    private static volatile String ver;

    private DBVersion() {
    }

    public static String getVer() {
        String v = ver;
        if (v == null) {
            v = DB.query(DBRoute.meta, "select FVER from T_BAS_DBVERSION order by FUPGRADETIME desc", null,
                    rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
            ver = v;
        }
        return v;
    }

    public static String getAppIteration(String appId) {
        return DB.query(DBRoute.meta, "select FITERATION from T_BAS_APPVERSION where lower(FAPPID) = ?", new Object[]{appId == null ? "" : appId.trim().toLowerCase()},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static void clearCache() {
        ver = null;
    }
}
