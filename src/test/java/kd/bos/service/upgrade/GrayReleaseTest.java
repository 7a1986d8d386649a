/*
 * Tests gray deploys through deployMC. A u call with appGroup deploys the new version live and
 * copies the old design rows into tables suffixed with the group, e.g. t_meta_formdesign_i5g.
 * T_META_GRAYINFO.FRELEASESTATUS is "0" while gray, "1" after releaseGray and "2" after stopGray.
 * releaseGray raises the app version to the gray one, while stopGray puts the backed-up rows back.
 * The grayDeployAsync property makes release and stop run in the background; the test saves it and
 * restores it around each test.
 */
package kd.bos.service.upgrade;

import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** deployMC gray deploy (u with appGroup), releaseGray, stopGray, dropGrayBackTable, and their rules. */
@SuppressWarnings("unchecked")
class GrayReleaseTest {
    private static final String APP = "i5gapp";
    private static final String G = "i5g";
    /**
     * The design tables whose group-suffixed copies reset drops, and which dropGrayBackTable must
     * leave absent.
     */
    private static final String[] BACK = {"t_meta_formdesign", "t_meta_formdesign_l", "t_meta_entitydesign", "t_meta_entitydesign_l"};
    private final MQDeployServiceImpl svc = new MQDeployServiceImpl();
    /**
     * The grayDeployAsync value from before the test, restored after it.
     */
    private String async;

    @BeforeEach
    void reset() {
        TestSupport.context("i5acct", 1L);
        async = System.getProperty("grayDeployAsync");
        TestSupport.clearDBVersion();
        // Clears the group's gray rows, the app's form rows and its version, so each test starts
        // with no gray in progress.
        x("delete from T_META_GRAYINFO where FAPPGROUP = ?", G);
        x("delete from T_META_GRAYAPPINFO where FAPPGROUP = ?", G);
        // The _l rows are found through the parent table, so they must go before the
        // t_meta_formdesign rows.
        x("delete from t_meta_formdesign_l where fid in (select fid from t_meta_formdesign where fbizappid = ?)", APP);
        x("delete from t_meta_formdesign where fbizappid = ?", APP);
        x("delete from T_BAS_APPVERSION where FAPPID = ?", APP);
        for (String t : BACK) {
            x("drop table if exists " + t + "_" + G);
        }
    }

    private static void x(String sql, Object... p) {
        DB.execute(DBRoute.meta, sql, p);
    }

    @AfterEach
    void restore() {
        if (async == null) {
            // Clears the property when it was unset before, so an async test does not leave it
            // set.
            System.clearProperty("grayDeployAsync");
        } else {
            System.setProperty("grayDeployAsync", async);
        }
    }

    private static Map<String, Object> data(Map<String, Object> m) {
        return (Map<String, Object>) m.get("data");
    }

    private static String one(String sql, Object... p) {
        return DB.query(DBRoute.meta, sql, p, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Deploys the app's form named text, under group g unless null. */
    private void deploy(String ver, String text, String g) throws Exception {
        // The fixed Id I5GF1 makes every version land on the same row. text sits in the zh_CN name
        // so that has() can find it in fdata.
        String form = "<FormMetadata Id=\"I5GF1\" Number=\"i5g_form\" ModelType=\"BillFormModel\" BizappId=\"" + APP
                + "\"><Name><zh_CN>" + text + "</zh_CN></Name></FormMetadata>";
        String url = TestSupport.dmZip(ver, "<app id=\"" + APP + "\" name=\"" + APP + "\"><meta file=\"m/f.xml\"/></app>", "m/f.xml", form).toUri().toString();
        Map<String, Object> p = map("dmurl", url, "ver", ver);
        if (g != null) {
            p.put("appGroup", g);
        }
        // taskid is passed on as a String for the p polling call.
        String id = String.valueOf(data(svc.deployMC(map("type", "u", "params", p))).get("taskid"));
        Map<String, Object> st = TestSupport.waitDone(() -> svc.deployMC(map("type", "p", "params", map("taskid", id, "logid", "0"))));
        assertEquals(1, data(st).get("status"));
    }

    private Map<String, Object> call(String type, String g) {
        // Every release, stop or drop call passes ver 1.0.1 together with the group.
        return svc.deployMC(map("type", type, "params", map("appGroup", g, "ver", "1.0.1")));
    }

    private static String status() {
        return one("select FRELEASESTATUS from T_META_GRAYINFO where FAPPGROUP = ?", G);
    }

    /** Whether the design table t holds the form with name text. */
    private static boolean has(String t, String text) {
        // Matches by substring, so "i5v1" tells which version's form a table holds.
        return one("select fid from " + t + " where fid = 'I5GF1' and fdata like ?", "%" + text + "%") != null;
    }

    private static String appVer() {
        return one("select FDBVERSION from T_BAS_APPVERSION where FAPPID = ?", APP);
    }

    @Test
    void grayDeployBacksUpAndReleaseGrayMakesItOfficial() throws Exception {
        // A plain 1.0.0 deploy and then a gray 1.0.1 deploy. The backup table holds v1 and the
        // live table holds v2, while the app version stays 1.0.0 until release.
        deploy("1.0.0", "i5v1", null);
        deploy("1.0.1", "i5v2", G);
        assertEquals("0", status());
        assertEquals("1.0.1", one("select FVERSION from T_META_GRAYAPPINFO where FAPPGROUP = ? and FAPPID = ?", G, APP));
        assertTrue(has("t_meta_formdesign_" + G, "i5v1"));
        assertTrue(has("t_meta_formdesign", "i5v2"));
        assertEquals("1.0.0", appVer());

        // Release answers result "1", sets the status to "1" and raises the app version to the
        // gray 1.0.1.
        Map<String, Object> r = call("releaseGray", G);
        assertEquals("1", data(r).get("result"));
        assertEquals("1", status());
        assertEquals("1.0.1", appVer());
    }

    @Test
    void secondGrayThenStopGrayPutsTheRowsBeforeItBack() throws Exception {
        // The first gray round is released at once. Then 1.0.1 and 1.0.2 are deployed gray without
        // release, and stopGray restores v1, the rows from before that round, not v2. This holds
        // in both design tables.
        deploy("1.0.0", "i5v1", G);
        assertEquals("1", data(call("releaseGray", G)).get("result"));
        deploy("1.0.1", "i5v2", G);
        deploy("1.0.2", "i5v3", G);
        assertEquals("1", data(call("stopGray", G)).get("result"));
        assertEquals("2", status());
        assertTrue(has("t_meta_formdesign", "i5v1"));
        assertFalse(has("t_meta_formdesign", "i5v3"));
        assertTrue(has("t_meta_formdesign_l", "i5v1"));
        assertFalse(has("t_meta_formdesign_l", "i5v3"));
    }

    @Test
    void asyncReleaseAndStopReachTheSameState() throws Exception {
        // Release and stop now only start background work; the state is checked after waiting.
        System.setProperty("grayDeployAsync", "true");
        deploy("1.0.0", "i5v1", G);
        Map<String, Object> r = call("releaseGray", G);
        assertEquals(true, r.get("success"));
        // Maps the in-progress "0" to 2, the value the service answers for running tasks, so the
        // wait ends once the release status leaves "0".
        TestSupport.waitDone(() -> map("status", "0".equals(status()) ? 2 : 1));
        assertEquals("1", status());
        // The gray deploy here was 1.0.0, so release leaves the app version at 1.0.0.
        assertEquals("1.0.0", appVer());

        deploy("1.0.1", "i5v2", G);
        assertEquals(true, call("stopGray", G).get("success"));
        TestSupport.waitDone(() -> map("status", "0".equals(status()) ? 2 : 1));
        assertEquals("2", status());
        assertTrue(has("t_meta_formdesign", "i5v1"));
    }

    @Test
    void dropGrayBackTableLeavesNoBackTable() throws Exception {
        deploy("1.0.0", "i5v1", G);
        assertEquals("clearGrayData finish.", call("dropGrayBackTable", G).get("message"));
        for (String t : BACK) {
            assertFalse(DB.exitsTable(DBRoute.meta, t + "_" + G), t);
        }
    }

    @Test
    void appGroupMustBeLettersDigitsAndUnderscore() {
        for (String type : new String[]{"releaseGray", "stopGray", "dropGrayBackTable"}) {
            // A group holding "-" or ";" is refused by each of the three calls, with the group
            // quoted in the message.
            Map<String, Object> r = call(type, "a-b;");
            assertEquals(false, r.get("success"), type);
            assertEquals("appGroup:a-b; is invalid.", r.get("message"), type);
        }
    }

    @Test
    void releaseAndStopRefuseAGroupWithNoGrayInProgress() throws Exception {
        // A group with no gray in progress is refused with result "0". After a release, stopGray
        // is refused too, and the status stays "1".
        Map<String, Object> r = call("releaseGray", "i5nogroup");
        assertEquals("0", data(r).get("result"));
        assertEquals(false, r.get("success"));
        deploy("1.0.0", "i5v1", G);
        assertEquals("1", data(call("releaseGray", G)).get("result"));
        assertEquals("0", data(call("stopGray", G)).get("result"));
        assertEquals("1", status());
    }
}
