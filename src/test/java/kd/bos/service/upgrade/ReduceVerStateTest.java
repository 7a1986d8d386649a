/*
 * Checks deployMC's reduceVer, state and getState requests. Before each test the account becomes
 * i5racct, and the standard version, the i5prod industry version rows and cache, and app i5rapp's
 * version row are deleted, so every test starts with no version stored. Without a product number
 * reduceVer lowers the standard version and the app's row; with one it lowers only that product's
 * version. Results are read back through getVer, a query on T_BAS_APPVERSION and
 * IndustryVersionService.
 */
package kd.bos.service.upgrade;

import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dbversion.IndustryVersionService;

/** deployMC reduceVer, state and getState, and the reduce-version comparison. */
@SuppressWarnings("unchecked")
class ReduceVerStateTest {
    private static final String APP = "i5rapp";
    private final MQDeployServiceImpl svc = new MQDeployServiceImpl();

    @BeforeEach
    void reset() {
        TestSupport.context("i5racct", 1L);
        TestSupport.clearDBVersion();
        DB.execute(DBRoute.meta, "delete from T_BAS_INDUSTRYVERSION where FPRODUCTNUMBER = 'i5prod'", null);
        DB.execute(DBRoute.meta, "delete from T_BAS_APPVERSION where FAPPID = ?", new Object[]{APP});
        IndustryVersionService.clearCache("i5prod", "");
    }

    private Map<String, Object> reduce(String ver, String lowerVer, String product) {
        // Every request lowers the one app APP at iteration "7"; an empty productNumber targets
        // the standard version instead of a product.
        return svc.deployMC(map("type", "reduceVer", "params",
                map("ver", ver, "lowerVer", lowerVer, "appList", APP, "iteration", "7", "productNumber", product)));
    }

    private static String message(Map<String, Object> r) {
        // The text is inside the data map, while success sits at the top level of the answer.
        return (String) ((Map<String, Object>) r.get("data")).get("message");
    }

    private static String appVer() {
        // Null when APP has no version row, as after reset.
        return DB.query(DBRoute.meta, "select FDBVERSION from T_BAS_APPVERSION where FAPPID = ?", new Object[]{APP}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void reduceVerLowersTheStandardAndAppVersions() {
        Map<String, Object> r = reduce("2.1.0", "2.0.0", "");
        assertEquals("lower version finish.", message(r));
        assertEquals(true, r.get("success"));
        assertEquals("2.0.0", svc.getVer());
        assertEquals("2.0.0", appVer());
    }

    @Test
    void reduceVerOfAProductLowersItsOwnVersion() {
        assertEquals("lower version finish.", message(reduce("2.1.0", "2.0.0", "i5prod")));
        assertEquals("2.0.0", IndustryVersionService.getVer("i5prod", ""));
        // The product path leaves the standard version untouched, so it stays "" after the reset.
        assertEquals("", svc.getVer());
    }

    @Test
    void reduceVerRefusesUpwardAndAcrossAMajorVersion() {
        // "2.2.0" is above "2.1.0" and "1.9.0" drops from major 2 to 1; both are refused and
        // neither the standard nor the app version is written.
        for (String lower : new String[]{"2.2.0", "1.9.0"}) {
            Map<String, Object> r = reduce("2.1.0", lower, "");
            assertEquals("lower version error.", message(r), lower);
            assertEquals(false, r.get("success"), lower);
        }
        assertEquals("", svc.getVer());
        assertNull(appVer());
        // Version texts of different length still compare: "2.1" lowered to "2.0.5" is accepted.
        assertEquals("lower version finish.", message(reduce("2.1", "2.0.5", "")));
        assertEquals("2.0.5", svc.getVer());
    }

    @Test
    void stateIsKeptPerAccountAndNeedsAStatus() {
        Map<String, Object> r = svc.deployMC(map("type", "state", "params", map("status", "1")));
        assertEquals(true, r.get("success"));
        Map<String, Object> get = map("type", "getState", "params", map());
        assertEquals("1", ((Map<String, Object>) svc.deployMC(get).get("data")).get("status"));
        // State is read per account: under another account getState finds no status.
        TestSupport.context("i5rother", 1L);
        assertNull(((Map<String, Object>) svc.deployMC(get).get("data")).get("status"));
        // A state request without "status" answers its message under data "msg" and stores
        // nothing, so getState still reads null.
        r = svc.deployMC(map("type", "state", "params", map("x", "1")));
        assertEquals("status状态不能为空！", ((Map<String, Object>) r.get("data")).get("msg"));
        assertNull(((Map<String, Object>) svc.deployMC(get).get("data")).get("status"));
    }
}
