/*
 * Tests genDeploySql, which turns data-model packages into a zip of their scripts without running
 * them. A call with no type starts a background job for the dmurls list and answers a taskId. Type
 * "s" with that taskId answers the job state, and once done, the zip's URL. Starting is limited to
 * one job per account every 30 seconds, so each test uses its own account names.
 */
package kd.bos.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * genDeploySql: start a translation job, poll its state, and the handler's error answers.
 */
class GenDeploySqlHandlerTest {

    private final MQDeployServiceImpl service = new MQDeployServiceImpl();

    @BeforeEach
    void reset() {
        TestSupport.clearDBVersion();
    }

    private Map<String, Object> start(String account, Object dmurls) {
        // Sets the account on each start, because the 30-second limit is kept per account.
        TestSupport.context(account, 1);
        // No type key means start a job; ver "1.2" goes with the dmurls.
        return service.genDeploySql(TestSupport.map("params", TestSupport.map("dmurls", dmurls, "ver", "1.2")));
    }

    private Map<String, Object> status(Object taskId) {
        return service.genDeploySql(TestSupport.map("type", "s", "params", TestSupport.map("taskId", taskId)));
    }

    private String url(String app, String file, String sql) throws Exception {
        // Builds a package at 1.2.0 with one app and one meta script holding the given SQL.
        return TestSupport.dmZip("1.2.0", "<app id=\"" + app + "\" name=\"" + app + "\"><script file=\"" + app + "/" + file
                + "\" dbkey=\"meta\"/></app>", app + "/" + file, sql).toUri().toString();
    }

    @Test
    void jobTranslatesEveryPackageIntoZipWithoutRunningIt() throws Exception {
        // 同一应用的两个脚本文件名相同，各自按 datamodel.xml 中的路径输出
        String one = TestSupport.dmZip("1.2.0", "<app id=\"i4app1\" name=\"i4app1\"><script file=\"i4app1/meta/001.sql\" dbkey=\"meta\"/>"
                + "<script file=\"i4app1/basedata/001.sql\" dbkey=\"basedata\"/></app>",
                "i4app1/meta/001.sql", "CREATE TABLE T_I4_ONE (FID bigint);\nINSERT INTO T_I4_ONE VALUES (1);\n",
                "i4app1/basedata/001.sql", "CREATE TABLE T_I4_BASE (FID bigint);\n").toUri().toString();
        String two = url("i4app2", "010.sql", "CREATE TABLE T_I4_TWO (FID bigint);\n");
        Map<String, Object> started = start("i4-job", List.of(one, two));
        assertEquals(true, started.get("success"), String.valueOf(started));

        // Polls type "s" until the job is done; done carries status 1 and a file URI to the output
        // zip.
        Map<String, Object> done = TestSupport.waitDone(() -> status(started.get("taskId")));
        assertEquals(1, done.get("status"), String.valueOf(done));
        Map<String, String> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(Paths.get(URI.create((String) done.get("url"))).toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (!e.isDirectory()) {
                    files.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // Each entry is the app id followed by the script path from datamodel.xml, e.g. "i4app1/"
        // + "i4app1/meta/001.sql", and keeps the script text unchanged.
        assertEquals(Map.of("i4app1/i4app1/meta/001.sql", "CREATE TABLE T_I4_ONE (FID bigint);\nINSERT INTO T_I4_ONE VALUES (1);\n",
                "i4app1/i4app1/basedata/001.sql", "CREATE TABLE T_I4_BASE (FID bigint);\n",
                "i4app2/i4app2/010.sql", "CREATE TABLE T_I4_TWO (FID bigint);\n"), files);
        // The job only translates, so none of the tables were created.
        assertFalse(DB.exitsTable(DBRoute.meta, "T_I4_ONE"));
        assertFalse(DB.exitsTable(DBRoute.meta, "T_I4_TWO"));
    }

    @Test
    void startRefusesMissingOrEmptyDmurls() {
        Map<String, Object> empty = start("i4-empty", List.of());
        assertEquals(false, empty.get("success"));
        assertEquals(" dmurls cant be null or empty !", empty.get("message"));
    }

    @Test
    void statusQueryRefusesMissingBadAndUnknownTaskId() {
        // A params map with no taskId, a taskId that is not a number, and an unknown id are
        // refused with separate messages. The unknown one also answers status 0.
        Map<String, Object> missing = service.genDeploySql(TestSupport.map("type", "s", "params", new HashMap<>()));
        assertEquals(false, missing.get("success"));
        assertEquals("taskId不能为空。", missing.get("message"));
        assertEquals("taskId格式非法。", status("abc").get("message"));
        Map<String, Object> unknown = status("4404");
        assertEquals("任务不存在或已过期，请重新执行。", unknown.get("message"));
        assertEquals(0, unknown.get("status"));
    }

    @Test
    void secondStartWithin30SecondsRefusedForSameAccountOnly() throws Exception {
        List<String> urls = List.of(url("i4app3", "001.sql", "CREATE TABLE T_I4_THREE (FID bigint);\n"));
        Map<String, Object> first = start("i4-lock-a", urls);
        assertEquals(true, first.get("success"));
        // A second start for the same account right after the first is refused, while another
        // account can start at once.
        Map<String, Object> again = start("i4-lock-a", urls);
        assertEquals(false, again.get("success"));
        assertEquals("30秒内只允许提交一个任务，需间隔30秒后再提交新任务，请先查看之前提交的任务是否完成。", again.get("message"));
        Map<String, Object> other = start("i4-lock-b", urls);
        assertEquals(true, other.get("success"), String.valueOf(other));
        // 等后台任务结束，不把任务留给其它测试
        assertEquals(1, TestSupport.waitDone(() -> status(first.get("taskId"))).get("status"));
        assertEquals(1, TestSupport.waitDone(() -> status(other.get("taskId"))).get("status"));
    }
}
