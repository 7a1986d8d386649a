/* Stand-in for the platform's IndustryVersionService: reads a product's own version row (T_BAS_INDUSTRYVERSION, keyed by product number and isv) and caches it; clearCache drops it and the standard version cache. */
package kd.bos.dbversion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;

public class IndustryVersionService {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private IndustryVersionService() {
    }

    public static String getVer(String productNumber, String isv) {
        String number = trim(productNumber);
        String isvNumber = trim(isv);
        return CACHE.computeIfAbsent(number + "|" + isvNumber, k -> DB.query(DBRoute.meta,
                "select FVER from T_BAS_INDUSTRYVERSION where FPRODUCTNUMBER = ? and FISV = ?", new Object[]{number, isvNumber},
                rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : ""));
    }

    public static void clearCache(String productNumber, String isv) {
        CACHE.remove(trim(productNumber) + "|" + trim(isv));
        // 部署后标准版本也可能已变化
        DBVersion.clearCache();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
