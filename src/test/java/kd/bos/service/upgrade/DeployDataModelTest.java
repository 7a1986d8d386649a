/*
 * Tests the data-model deploy entry points of MQDeployServiceImpl. They call deployMC with type u
 * to start a package deploy, then p, l and s to poll its status and log, bp for several tasks at
 * once, and upgrade; AppDeploy is also called directly. Packages are zips built by
 * TestSupport.dmZip, in which each app has a table-creating script, an undo script that drops the
 * table, and a form. Most tests start a task, wait for status 1 (done) or 0 (failed), and then
 * check tables, version rows and log lines. A task id that was never started answers status 2.
 */
package kd.bos.service.upgrade;

import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.entity.DeployInfo;

/** deployMC u/p/l/s/bp/upgrade and AppDeploy, as the host calls them, and the rules of a DM deploy. */
@SuppressWarnings("unchecked")
class DeployDataModelTest {
    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
     * service object.
     */
    private final MQDeployServiceImpl svc = new MQDeployServiceImpl();

    @BeforeEach
    void reset() {
        // Runs before every test, so each one starts with account "demo" and with
        // TestSupport.clearDBVersion applied, whatever earlier tests deployed.
        TestSupport.context("demo", 1L);
        TestSupport.clearDBVersion();
    }

    private static String app(String id) {
        // Every app has its script and undo script on dbkey meta, plus one form file. For example,
        // app("x") names "x/1.sql", "x/u.sql" and "x/f.xml", which are the paths that files("x",
        // ...) fills.
        return "<app id=\"" + id + "\" name=\"" + id + "\"><script file=\"" + id + "/1.sql\" dbkey=\"meta\"/><undo file=\"" + id
                + "/u.sql\" dbkey=\"meta\"/><meta file=\"" + id + "/f.xml\"/></app>";
    }

    /** An app's script, undo script (drops t_<id>) and form. */
    private static String[] files(String id, String script) {
        // Path and content alternate, which is the pair order dmZip takes after the datamodel XML.
        return new String[]{id + "/1.sql", script, id + "/u.sql", "drop table t_" + id + ";\n",
                id + "/f.xml", "<FormMetadata Number=\"" + id + "_form\" ModelType=\"BillFormModel\" BizappId=\"" + id + "\"/>"};
    }

    private static String fill(String id) {
        // One create and two inserts, so a fully deployed app's table always counts 2 rows in
        // rows().
        return "-- t\ncreate table t_" + id + " (fid int);\ninsert into t_" + id + " values (1);\ninsert into t_" + id + " values (2);\n";
    }

    private static String url(String... ids) throws Exception {
        // The package as a file URI string, the form the dmurl param takes unless isLocal is set.
        return pkg(ids).toUri().toString();
    }

    private static Path pkg(String... ids) throws Exception {
        StringBuilder xml = new StringBuilder();
        List<String> all = new ArrayList<>();
        for (String id : ids) {
            xml.append(app(id));
            // All ids go into one datamodel, so a single task deploys every app named.
            all.addAll(List.of(files(id, fill(id))));
        }
        return TestSupport.dmZip("1.0.0", xml.toString(), all.toArray(new String[0]));
    }

    private Map<String, Object> call(String type, Object... params) {
        // map(params) turns the alternating key/value arguments into the params map of the
        // request.
        return svc.deployMC(map("type", type, "params", map(params)));
    }

    /** deployMC u of the package at url as 1.0.0; later pairs add to or override the params. */
    private long start(String url, Object... more) {
        List<Object> kv = new ArrayList<>(List.of("dmurl", url, "ver", "1.0.0"));
        kv.addAll(List.of(more));
        // The start answer carries only the task id, inside data.
        return (long) ((Map<String, Object>) call("u", kv.toArray()).get("data")).get("taskid");
    }

    private Object status(long task) throws Exception {
        // TestSupport.waitDone repeats the p call until it reports completion; logid 0 asks from
        // the first line.
        return ((Map<String, Object>) TestSupport.waitDone(() -> call("p", "taskid", "" + task, "logid", "0")).get("data")).get("status");
    }

    private List<String> logs(long task, long after) {
        // The answer holds only lines logged after the row whose FID is after; 0 gives the whole
        // log.
        return (List<String>) ((Map<String, Object>) call("l", "taskid", "" + task, "logid", "" + after).get("data")).get("content");
    }

    private static Object one(String sql, Object... p) {
        // Log rows live on the log route, so any SQL naming T_LOG goes there and all other SQL
        // goes to meta. The result is the first column of the first row, or null when there is no
        // row.
        return DB.query(sql.contains("T_LOG") ? DBRoute.log : DBRoute.meta, sql, p, rs -> rs.next() ? rs.getObject(1) : null);
    }

    private static long rows(String table) {
        return ((Number) one("select count(*) from " + table)).longValue();
    }

    @Test
    void uDeploysPackageAndPAnswersDone() throws Exception {
        // ver "3.1" has two segments; the asserts below show it stored as "3.1.0" in the version
        // table, in the app row and in svc.getVer().
        long task = start(url("i3u_a", "i3u_b"), "ver", "3.1");
        assertEquals(1, status(task));
        assertEquals(2, rows("t_i3u_a"));
        assertEquals(2, rows("t_i3u_b"));
        // The deploy info row is keyed by the task id and holds FRESULT "1" on success.
        assertEquals("1", one("select FRESULT from t_bas_deployinfo where FID = ?", task));
        assertEquals("3.1.0", one("select FDBVERSION from T_BAS_APPVERSION where FAPPID = 'i3u_b'"));
        assertEquals("3.1.0", one("select FVERSION from T_META_BIZAPP where FNUMBER = 'i3u_a'"));
        assertEquals("3.1.0", svc.getVer());
        assertEquals("1", svc.getAppIteration("i3u_a"));
    }

    @Test
    void lAnswersLinesInOrderAfterLogid() throws Exception {
        long task = start(url("i3l"));
        status(task);
        List<String> all = logs(task, 0);
        assertEquals("end - check DM param.", all.get(0));
        assertTrue(all.indexOf("begin - read deploy info.") < all.indexOf("end - read deploy info."));
        // The FID of the "end - read deploy info." log row, used as the logid cursor; the l call
        // with it must return exactly the lines after that one.
        long mid = ((Number) one("select FID from T_LOG_DEPLOY where FPACKAGEID = ? and FCONTENT = 'end - read deploy info.'", task)).longValue();
        assertEquals(all.subList(all.indexOf("end - read deploy info.") + 1, all.size()), logs(task, mid));
        // s answers the status and the log content together in one call.
        Map<String, Object> data = (Map<String, Object>) call("s", "taskid", "" + task, "logid", "0").get("data");
        assertEquals(1, data.get("status"));
        assertTrue(((List<String>) data.get("content")).contains("packageInfo result is:1"));
    }

    @Test
    void bpAnswersEveryTaskUnknownAsRunning() throws Exception {
        long ok = start(url("i3bp"));
        // appIds names an app that is not in the package, so this task ends with status 0.
        long bad = start(url("i3bp2"), "appIds", "i3none");
        status(ok);
        status(bad);
        // bp takes a list of task ids and answers a map from each id to 1, 0 or 2. The
        // never-started "42" answers 2, and an empty list is refused with success false.
        Map<String, Object> r = call("bp", "taskid", List.of("" + ok, "" + bad, "42"));
        assertEquals(Map.of("" + ok, 1, "" + bad, 0, "42", 2), ((Map<String, Object>) r.get("data")).get("status"));
        assertEquals(false, call("bp", "taskid", List.of()).get("success"));
    }

    @Test
    void upgradeFillsReleaseTimeOncePerHour() {
        // Removing this cached key first lets the first upgrade call fill FRELEASETIME for row a.
        // The second call, made right after, must leave row b's FRELEASETIME null.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true)).remove("bos_deploy_cache_upgradedeployinfo");
        // Makes sure the table exists before the raw inserts below.
        DeployInfo.checkCreateTable();
        String ins = "insert into T_BAS_DEPLOYINFO (FID, FVER, FRESULT, FEXECTIME) values (?, '0.1', '1', getdate())";
        long a = DB.genGlobalLongId(), b = DB.genGlobalLongId();
        DB.execute(DBRoute.meta, ins, new Object[]{a});
        call("upgrade");
        assertNotNull(one("select FRELEASETIME from T_BAS_DEPLOYINFO where FID = ?", a));
        DB.execute(DBRoute.meta, ins, new Object[]{b});
        call("upgrade");
        assertNull(one("select FRELEASETIME from T_BAS_DEPLOYINFO where FID = ?", b));
    }

    @Test
    void appDeployWaitsAndAnswersStatus() throws Exception {
        // Unlike deployMC u, AppDeploy returns only after the deploy has run, so status 1 and the
        // filled table are there without any polling.
        Map<String, Object> r = svc.AppDeploy(map("type", "u", "params", map("dmurl", url("i3ad"), "ver", "1.0.0")));
        assertEquals(1, ((Map<String, Object>) r.get("data")).get("status"));
        assertEquals(2, rows("t_i3ad"));
    }

    @Test
    void versionAndRelyOnCheckedSegmentBySegment() throws Exception {
        // The DB version is 2.9.0 and app i3dep is at 1.5.0. Deploying 2.8.9 is older and fails.
        // 2.10 passes because 10 > 9 when segments are compared as numbers; a plain string
        // comparison would rank "2.10" below "2.9". relyOn i3dep 1.10.0 is above the installed
        // 1.5.0 and fails, while 1.5.0 is equal and passes.
        DB.execute(DBRoute.meta, "insert into T_BAS_DBVERSION (FVER) values ('2.9.0')", null);
        DB.execute(DBRoute.meta, "delete from T_BAS_APPVERSION where FAPPID = 'i3dep'", null);
        DB.execute(DBRoute.meta, "insert into T_BAS_APPVERSION (FID, FAPPID, FITERATION, FDBVERSION) values (?, 'i3dep', '1', '1.5.0')", new Object[]{DB.genGlobalLongId()});
        String url = url("i3v");
        long older = start(url, "ver", "2.8.9");
        assertEquals(0, status(older));
        assertTrue(logs(older, 0).stream().anyMatch(l -> l.startsWith("当前版本检查或依赖版检查失败")));
        assertEquals(0, status(start(url, "ver", "2.10", "relyOn", map("i3dep", "1.10.0"))));
        assertEquals(1, status(start(url, "ver", "2.10", "relyOn", map("i3dep", "1.5.0"))));
        assertEquals("2.10.0", svc.getVer());
    }

    @Test
    void appIdsDeployOnlyNamedAppsRefuseUnknown() throws Exception {
        String url = url("i3f_a", "i3f_b");
        // appIds is matched without regard to case: "I3F_A" deploys i3f_a and leaves i3f_b
        // entirely undeployed.
        assertEquals(1, status(start(url, "appIds", "I3F_A")));
        assertEquals(2, rows("t_i3f_a"));
        assertFalse(DB.exitsTable(DBRoute.meta, "t_i3f_b"));
        assertNull(one("select FDBVERSION from T_BAS_APPVERSION where FAPPID = 'i3f_b'"));
        // An app id missing from the package fails the task, and the log names that id.
        long unknown = start(url, "appIds", "i3f_zz");
        assertEquals(0, status(unknown));
        assertTrue(logs(unknown, 0).contains("部署包中不存在appid:i3f_zz的应用。"));
    }

    @Test
    void isUndoRunsTheUndoScripts() throws Exception {
        String url = url("i3undo");
        status(start(url));
        assertTrue(DB.exitsTable(DBRoute.meta, "t_i3undo"));
        // With isUndo the undo script u.sql runs, which drops the table the first deploy created.
        assertEquals(1, status(start(url, "isUndo", "true")));
        assertFalse(DB.exitsTable(DBRoute.meta, "t_i3undo"));
    }

    @Test
    void badStatementFailsWithErrorInLog() throws Exception {
        // The first statement succeeds and the second names a missing table. The task fails,
        // FRESULT is "0", and the log line carries the table name in upper case.
        Path zip = TestSupport.dmZip("1.0.0", app("i3bad"), files("i3bad", "create table t_i3bad (fid int);\ninsert into t_i3bad_none values (1);\n"));
        long task = start(zip.toUri().toString());
        assertEquals(0, status(task));
        assertEquals("0", one("select FRESULT from t_bas_deployinfo where FID = ?", task));
        assertTrue(logs(task, 0).stream().anyMatch(l -> l.startsWith("脚本i3bad/1.sql执行失败") && l.contains("T_I3BAD_NONE")));
    }

    @Test
    void blankDmurlRefusedUnknownTaskRunning() throws Exception {
        // A blank dmurl is refused at once, in the start answer itself, so no task is created.
        Map<String, Object> r = call("u", "dmurl", " ", "ver", "1.0.0");
        assertEquals(false, r.get("success"));
        assertTrue(((String) r.get("message")).endsWith("参数校验失败"));
        // Task 7 was never started, and p answers it as 2.
        assertEquals(2, ((Map<String, Object>) call("p", "taskid", "7", "logid", "0").get("data")).get("status"));
    }

    @Test
    void packageArrivesByHttpLocalZipFolderOrMd5Dir() throws Exception {
        Path zip = pkg("i3h");
        // Port 0 lets the OS pick a free port. The handler serves the zip bytes for any path
        // requested.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> { byte[] b = Files.readAllBytes(zip); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        http.start();
        // A unique md5 per run names the folder under java.io.tmpdir that the finally block
        // deletes.
        String md5 = "i3md5-" + System.nanoTime();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/p.zip";
            assertEquals(1, status(start(url, "md5", md5)));
            // The server is stopped, so the next call with the same md5 can only succeed from the
            // package already kept in that md5 folder.
            http.stop(0);
            assertEquals(1, status(start(url, "md5", md5, "isUndo", "true")));
            // isLocal takes a plain file path rather than a URI.
            assertEquals(1, status(start(zip.toString(), "isLocal", "true")));
            assertEquals(1, status(start(zip.toString(), "isUndo", "true", "isLocal", "true")));
            Path dir = Path.of(zip.toString().replace(".zip", ""));
            // The folder next to the zip with the same base name, deployed with unzip true.
            assertEquals(1, status(start(dir.toUri().toString(), "unzip", "true")));
            // The last deploy in the run leaves the table with the two rows of fill.
            assertEquals(2, rows("t_i3h"));
        } finally {
            http.stop(0);
            try (var w = Files.walk(Path.of(System.getProperty("java.io.tmpdir"), md5))) {
                // Reverse order deletes children before their folder. try-with-resources closes
                // the stream that Files.walk opens.
                w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
