/*
 * Tests the deprecated deploySql, deployDym and deployXML methods of MQDeployServiceImpl. They
 * only run while the EXEC_DEPRECATEDMETHOD system property is "true"; setUp sets it and tearDown
 * clears it. deploySql runs a list of statements for a named script file, but only when the type
 * matches the database. It records the file in T_BAS_SQLVERSION and skips any file already
 * recorded. Class and script plug-ins can wrap the run with before and after hooks. Each test
 * builds a fresh file name with p so that the recorded names never collide, and tearDown drops the
 * test tables on every route key.
 */
package kd.bos.service.upgrade;

import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.service.metadata.multilangapi.service.MultiLangAnalysis;

/** deploySql, deployDym, deployXML (deprecated). */
class DeprecatedDeployTest {
    private final MQDeployServiceImpl svc = new MQDeployServiceImpl();
    /**
     * Static, so the numbers keep rising across test instances and every p call gets a file name
     * not yet recorded, e.g. d7/0.sql, then d7/1.sql.
     */
    private static int seq;

    /** A class: plug-in; it fails after a file whose name holds "fail". */
    public static class Plugin implements IUpgradePlugin {
        public UpgradeResult beforeExecuteSql(String version, String iteration, String dbKey, String ksqlName) {
            UpgradeResult r = new UpgradeResult();
            // Only logs the file name; the hook does not set success.
            r.setLog("before " + ksqlName);
            return r;
        }

        public UpgradeResult afterExecuteSql(String version, String iteration, String dbKey, String ksqlName) {
            UpgradeResult r = new UpgradeResult();
            // Also logs whether t_d7_p exists on the call's route, which lets a test see that the
            // statements ran before this hook.
            r.setLog("after " + ksqlName + " " + DB.exitsTable(new DBRoute(dbKey), "t_d7_p"));
            // Any file name holding "fail" makes this hook report failure, which fails the
            // deploySql call.
            r.setSuccess(!ksqlName.contains("fail"));
            return r;
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.context("d7acct", 1L);
        // Without this property, all three deprecated methods throw.
        System.setProperty(MQDeployServiceImpl.EXEC_DEPRECATEDMETHOD, "true");
        TestSupport.clearDBVersion();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(MQDeployServiceImpl.EXEC_DEPRECATEDMETHOD);
        for (String key : DB.getRouteKeys()) {
            // "if exists" lets the drop pass on routes where a test made none of these tables.
            DB.execute(new DBRoute(key), "drop table if exists t_d7_a, t_d7_b, t_d7_c, t_d7_p", null);
        }
    }

    /** deploySql params on a new file name of app d7app, version 1.0.0. */
    private static Map<String, Object> p(String type, String dbKey, String plugin, Object el) {
        // plugin and el may be null, which means no plug-in and no stop-on-error level.
        return map("type", type, "dbkey", dbKey, "ksqlname", "d7/" + (seq++) + ".sql", "version", "1.0.0", "appname", "d7app", "plugin", plugin, "el", el);
    }

    private Map<String, Object> sql(Map<String, Object> p, String... sqls) {
        return svc.deploySql(p, List.of(sqls));
    }

    private Map<String, Object> sql(String type, String dbKey, String plugin, Object el, String... sqls) {
        return sql(p(type, dbKey, plugin, el), sqls);
    }

    private static int count(DBRoute r, String sql, Object... params) {
        // Answers -1 when the query gives no row.
        return DB.query(r, sql, params, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static boolean recorded(Map<String, Object> p) {
        // True only when exactly one row records this file name.
        return count(DBRoute.meta, "select count(*) from T_BAS_SQLVERSION where ffilename = ?", p.get("ksqlname")) == 1;
    }

    @Test
    void deploySqlRunsOnMetaOnceAndRecordsTheFile() {
        // The "H2" type selects the H2 database that these tests run on; the match ignores case,
        // since "h2" also runs later.
        Map<String, Object> p = p("H2", "meta", null, null);
        assertEquals(true, sql(p, "create table t_d7_a (fid int)", "insert into t_d7_a values (7)").get("success"));
        assertEquals(1, count(DBRoute.meta, "select count(*) from t_d7_a where fid = 7"));
        assertTrue(recorded(p));

        // The same ksqlname again is not run. The call still succeeds, and checkinfo carries the
        // already-executed notice.
        Map<String, Object> again = sql(p, "create table t_d7_a (fid int)");
        assertEquals(true, again.get("success"));
        assertTrue(((String) again.get("checkinfo")).contains("已被执行过"));
    }

    @Test
    void sqlVersionHistoryIsCopiedWhenTheTableIsCreated() {
        // Drops the new record table and puts d7/old.sql only in T_BOS_SQLVERSION. When the call
        // recreates T_BAS_SQLVERSION it copies that history, so the file counts as already run and
        // t_d7_a is never created.
        DB.execute(DBRoute.meta, "drop table if exists T_BAS_SQLVERSION", null);
        DB.execute(DBRoute.meta, "delete from T_BOS_SQLVERSION where FFILENAME = 'd7/old.sql'", null);
        DB.execute(DBRoute.meta, "insert into T_BOS_SQLVERSION values (?, '1.0.0', 'd7/old.sql', NOW(), 'd7app', null)", new Object[]{DB.genGlobalLongId()});
        Map<String, Object> p = p("H2", "meta", null, null);
        p.put("ksqlname", "d7/old.sql");
        assertTrue(((String) sql(p, "create table t_d7_a (fid int)").get("checkinfo")).contains("已被执行过"));
        assertFalse(DB.exitsTable(DBRoute.meta, "t_d7_a"));
    }

    @Test
    void typeFilterAndAllRoutes() {
        DB.exitsTable(new DBRoute("d7extra"), "t_d7_b");
        // ORACLE type on H2 is skipped whatever the dbkey, for both a single route and "all".
        sql("ORACLE", "meta", null, null, "create table t_d7_b (fid int)");
        sql("oracle", "all", null, null, "create table t_d7_b (fid int)");
        assertFalse(DB.exitsTable(DBRoute.meta, "t_d7_b"));

        // dbkey "all" runs the statements on every route key, including d7extra.
        assertEquals(true, sql("h2", "all", null, null, "create table t_d7_b (fid int)").get("success"));
        for (String key : DB.getRouteKeys()) {
            assertTrue(DB.exitsTable(new DBRoute(key), "t_d7_b"), key);
        }
    }

    @Test
    void badStatementStopsOnlyWithElError() {
        Map<String, Object> r = sql("H2", "meta", null, "error", "create table t_d7_a (fid int)", "insert into t_d7_none values (1)", "create table t_d7_b (fid int)");
        assertEquals(false, r.get("success"));
        assertEquals("error", r.get("el"));
        assertTrue(r.get("errorInfo").toString().contains("sql=/*dialect*/insert into t_d7_none"));
        assertTrue(DB.exitsTable(DBRoute.meta, "t_d7_a"));
        assertFalse(DB.exitsTable(DBRoute.meta, "t_d7_b"));

        // Without el, the statements after the failure still run, yet the call reports success
        // false.
        r = sql("H2", "meta", null, null, "insert into t_d7_none values (1)", "create table t_d7_b (fid int)");
        assertEquals(false, r.get("success"));
        assertTrue(DB.exitsTable(DBRoute.meta, "t_d7_b"));
    }

    @Test
    void classPluginRunsBeforeAndAfterAndItsFailureFailsTheCall() {
        // The plugin param joins parts with commas: "class:" names the IUpgradePlugin class and
        // "cloud:" the cloud.
        String plugin = "class:" + Plugin.class.getName() + ",cloud:d7cloud";
        Map<String, Object> r = sql("H2", "meta", plugin, null, "create table t_d7_p (fid int)");
        assertEquals(true, r.get("success"));
        String info = (String) r.get("checkinfo");
        // The before hook's log comes ahead of the after hook's log, and ".sql true" shows the
        // table existed by the time the after hook ran.
        assertTrue(info.indexOf("before d7/") < info.indexOf("after d7/") && info.contains(".sql true"));

        Map<String, Object> p = p("H2", "meta", plugin, null);
        p.put("ksqlname", "d7/fail.sql");
        // When the after hook fails, the call fails and the file is not recorded, so it can be run
        // again.
        assertEquals(false, sql(p, "select 1").get("success"));
        assertFalse(recorded(p));
    }

    @Test
    void pluginElementParsing() {
        // Stores cloud d7c and app d7capp in that cloud, so "app:d7capp" can resolve a cloud.
        svc.deployDym(map("type", "cld"), "<CloudMetadata Id=\"d7c\" Number=\"D7Cloud\"/>");
        svc.deployDym(map("type", "app"), "<AppMetadata Id=\"d7capp\" Number=\"d7capp\" BizCloudId=\"d7c\"/>");
        String cls = "class:" + Plugin.class.getName();
        // cloud from the app deployDym stored; app: overrides appname
        assertTrue(((String) sql("H2", "meta", cls + ",app:d7capp", null, "select 1").get("checkinfo")).contains("after d7/"));
        // With neither a cloud nor an app part, app d7app has no stored cloud, and the call throws
        // the cloud-not-found message.
        assertTrue(assertThrows(KDException.class, () -> sql("H2", "meta", cls, null, "select 1")).getMessage().contains("未能找到插件所属cloud"));
        // A cloud part without a class part runs with no plug-in, which checkinfo reports as null.
        assertTrue(((String) sql("H2", "meta", "cloud:d7c", null, "select 1").get("checkinfo")).contains("the plugin is: null"));
    }

    @Test
    void scriptPluginRunsBeforeAndAfterAndItsFailureFailsTheCall() {
        // Script plug-ins are stored by ClassName. beforeExecuteSql gets the dbkey as its third
        // argument and afterExecuteSql gets the version as its first.
        svc.deployDym(map("type", "js"), "<ScriptMetadata ClassName=\"d7.ok\"><![CDATA[var plugin = upgradePlugin({"
                + "beforeExecuteSql: function(v, i, db){ return success('js before ' + db); },"
                + "afterExecuteSql: function(v){ return success('js after ' + v); }});]]></ScriptMetadata>");
        svc.deployDym(map("type", "js"), "<ScriptMetadata ClassName=\"d7.bad\"><![CDATA[var plugin = upgradePlugin({"
                + "beforeExecuteSql: function(){ return fail('js broke', 'error'); }});]]></ScriptMetadata>");
        // A bare name with no prefix resolves to the stored script "d7.ok", giving "js before
        // meta" and then "js after 1.0.0".
        String info = (String) sql("H2", "meta", "d7.ok", null, "select 1").get("checkinfo");
        assertTrue(info.indexOf("js before meta") < info.indexOf("js after 1.0.0"));

        // The "js:" prefix names the script explicitly. Its fail(...) fails the call and passes
        // its level "error" back as el.
        Map<String, Object> r = sql("H2", "meta", "js:d7.bad", null, "select 1");
        assertEquals(false, r.get("success"));
        assertEquals("error", r.get("el"));
        assertTrue(r.get("errorInfo").toString().contains("js broke"));
    }

    @Test
    void deployDymFormAnswersItsIdReadableByTheMultiLangJobs() {
        // A form deploy answers a list holding one id, and the multi-language analysis of d7_form,
        // en_US from zh_CN, must include that id.
        List<String> ids = svc.deployDym(map("type", "form"), "<FormMetadata Number=\"d7_form\" ModelType=\"BillFormModel\" BizappId=\"d7app\">"
                + "<Name><zh_CN>七单</zh_CN><en_US>Seven</en_US></Name></FormMetadata>");
        assertEquals(1, ids.size());
        MultiLangAnalysis a = new MultiLangAnalysis(List.of("d7_form"), "en_US", "zh_CN");
        a.analysisMultiLang();
        assertTrue(SerializationUtils.toJsonString(a.getMetaMultiLangInfo()).contains(ids.get(0)));
    }

    @Test
    void deployDymOtherTypesStoreTheirContent() {
        // Card and schema content are stored in t_meta_dymcontent, found here by their Number.
        svc.deployDym(map("type", "card"), "<Card Number=\"d7_card\"/>");
        svc.deployDym(map("type", "sch"), "<Schema Number=\"d7_sch\"/>");
        assertEquals(2, count(DBRoute.meta, "select count(*) from t_meta_dymcontent where fnumber in ('d7_card', 'd7_sch')"));
    }

    @Test
    void deployXMLInsertsRowsAndBadXmlAnswersTheError() {
        // deployXML inserts into an existing table, so the test creates it first. The second Row
        // gives only fid.
        DB.execute(DBRoute.meta, "create table t_d7_c (fid int, fname varchar(10))", null);
        Map<String, Object> r = svc.deployXML(map(), "<PreInsData><Table name=\"t_d7_c\" dbkey=\"meta\"><Row><Field name=\"fid\">1</Field>"
                + "<Field name=\"fname\">a</Field></Row><Row><Field name=\"fid\">2</Field></Row></Table></PreInsData>");
        assertEquals(true, r.get("success"));
        assertEquals(2, count(DBRoute.meta, "select count(*) from t_d7_c"));

        // The XML is cut off, so parsing fails and errorInfo names JAXBException.
        r = svc.deployXML(map(), "<PreInsData><Table name=\"t_d7_c\">");
        assertEquals(false, r.get("success"));
        assertTrue(r.get("errorInfo").toString().contains("JAXBException"));
    }

    @Test
    void deprecatedMethodsNeedTheSwitch() {
        // With the switch cleared, each of the three methods must throw, and the deploySql
        // statement must not run.
        System.clearProperty(MQDeployServiceImpl.EXEC_DEPRECATEDMETHOD);
        for (Runnable call : new Runnable[]{() -> sql("H2", "meta", null, null, "create table t_d7_a (fid int)"),
                () -> svc.deployDym(map(), "<Card Number=\"d7\"/>"), () -> svc.deployXML(map(), "<PreInsData/>")}) {
            assertTrue(assertThrows(KDException.class, call::run).getMessage().contains("deprecated method access."));
        }
        assertFalse(DB.exitsTable(DBRoute.meta, "t_d7_a"));
    }
}
