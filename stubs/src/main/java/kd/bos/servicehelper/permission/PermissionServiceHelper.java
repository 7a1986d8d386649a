/*
 * Stand-in for the platform's permission service: super and admin users are the rows of the
 * stand-in user table T_SEC_USER (route basedata) flagged '1' in FSUPER or FADMIN; nobody else passes.
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return hasFlag("FSUPER", userId);
    }

    public static boolean isAdminUser(long userId) {
        return hasFlag("FADMIN", userId);
    }

    private static boolean hasFlag(String column, long userId) {
        String sql = "select 1 from T_SEC_USER where FID = ? and " + column + " = '1'";
        return DB.query(DBRoute.basedata, sql, new Object[]{userId}, rs -> rs.next());
    }
}
