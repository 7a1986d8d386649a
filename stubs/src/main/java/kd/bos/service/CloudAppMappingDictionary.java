/* Stand-in for the platform's cloud/app dictionary: the lower-case number of the cloud an app (number or id) belongs to, blank when none. */
package kd.bos.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class CloudAppMappingDictionary {

    private CloudAppMappingDictionary() {
    }

    public static String getCloudIdBy(String app) {
        String sql = "select c.FNUMBER from T_META_BIZAPP a inner join t_meta_bizcloud c on c.FID = a.FBIZCLOUDID where a.FNUMBER = ? or a.FID = ?";
        return DB.query(DBRoute.meta, sql, new Object[]{app, app}, rs -> {
            String number = rs.next() ? rs.getString(1) : null;
            return number == null ? "" : number.trim().toLowerCase();
        });
    }
}
