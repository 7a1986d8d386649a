/*
 * Drives MQDeployServiceImpl through its request maps to check metadata rebuild, deploy-package
 * before and after actions, the pre-upgrade phases and a deploy sent through the message queue.
 * Most calls start a task that answers a taskid; the test then polls a status call until its value
 * leaves 2, the running state. Each test runs as account "demo", user 1, with the standard version
 * deleted. Tests that set deploy.publish.thread to false send the deploy through the queue, whose
 * consumer is registered once before all tests.
 */
package kd.bos.service.upgrade;

import static kd.bos.service.upgrade.TestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mq.MessageQueue;
import kd.bos.util.ConfigurationUtil;

/**
 * Metadata rebuild, deploy packages, pre-upgrade phases and the queue path.
 */
@SuppressWarnings("unchecked")
class RebuildPackagePreUpgradeTest {
    private final MQDeployServiceImpl service = new MQDeployServiceImpl();

    @BeforeAll
    static void consumer() {
        // as the host does at start
        DeployConsumer.register();
    }

    /**
     * The request context is thread-local, so it is set on the test thread before each test; the
     * version row and its cache are cleared so no test sees another's version.
     */
    @BeforeEach
    void reset() {
        TestSupport.context("demo", 1L);
        TestSupport.clearDBVersion();
    }

    @AfterEach
    void restore() {
        // Two tests switch deploy.publish.thread to false; setting both properties back to "true"
        // after every test keeps later tests on the thread path whatever the run order.
        ConfigurationUtil.setProperty("deploy.publish.thread", "true");
        ConfigurationUtil.setProperty("deploy.after.publish.thread", "true");
    }

    private static String form(String number, String app) {
        // The form number also serves as its zh_CN name, and BizappId ties the form to its app,
        // which is what a rebuild of that app finds and counts.
        return "<FormMetadata Number=\"" + number + "\" ModelType=\"BillFormModel\" BizappId=\"" + app + "\"><Name><zh_CN>" + number + "</zh_CN></Name></FormMetadata>";
    }

    private static String pkg(String number, String app) throws Exception {
        return TestSupport.dmZip("1.0.0", "<app id=\"" + app + "\" name=\"" + app + "\"><meta file=\"" + app + "/f.xml\"/></app>",
                app + "/f.xml", form(number, app)).toUri().toString();
    }

    private static Map<String, Object> data(Map<String, Object> res) {
        return (Map<String, Object>) res.get("data");
    }

    private JSONObject rebuild(String apps) throws InterruptedException {
        // rebuildApp only answers a taskid; getRebuildResult is then polled on the key "state"
        // rather than "status". Reading from logid 0 returns the whole log, so the begin line can
        // be checked, and the result arrives as a JSON string that must be parsed.
        Object taskid = data(service.rebuildDym(map("type", "rebuildApp", "params", map("apps", apps)))).get("taskid");
        Map<String, Object> d = data(TestSupport.waitDone("state", () -> service.rebuildDym(map("type", "getRebuildResult", "params", map("taskid", String.valueOf(taskid), "logid", "0")))));
        assertEquals(1, d.get("state"));
        assertTrue(((List<String>) d.get("content")).contains("begin rebuild taskId " + taskid + " apps " + apps));
        return JSON.parseObject((String) d.get("result"));
    }

    private Map<String, Object> status(Object taskid) throws InterruptedException {
        return data(TestSupport.waitDone(() -> service.deployMC(map("type", "s", "params", map("taskid", String.valueOf(taskid), "logid", "0")))));
    }

    private Map<String, Object> preUpgrade(long taskid, String phase, String dmurl) {
        // The id is 3,000,000,000 plus the taskid's last three digits, so taskid 123456789 gives
        // 3000000789; dmurl may be null for phases that deploy nothing.
        return service.deployMC(map("strategy", "preUpgrade", "type", "u", "params",
                map("id", 3_000_000_000L + taskid % 1000, "taskid", taskid, "upgradePhase", phase, "dmurl", dmurl, "ver", "1.0.0")));
    }

    @Test
    void rebuildAppAnswersEachAppsCountAndSuccessList() throws Exception {
        MetadataDao.deployMetadata(form("i6t_forma", "i6t_appa"));
        MetadataDao.deployMetadata(form("i6t_formb", "i6t_appb"));
        JSONObject result = rebuild("i6t_appa,i6t_appb");
        assertEquals(true, result.get("success"));
        List<JSONObject> apps = result.getJSONArray("rebuildInfo").toJavaList(JSONObject.class);
        assertEquals(2, apps.size());
        for (JSONObject app : apps) {
            // The expected form is derived from the app id: "i6t_appa" minus the prefix "i6t_app"
            // leaves "a", so that app must list exactly "i6t_forma".
            String letter = app.getString("appId").substring("i6t_app".length());
            assertEquals(1, app.get("count"));
            assertEquals(true, app.get("success"));
            assertEquals(List.of("i6t_form" + letter), app.getJSONArray("successInfo").toJavaList(String.class));
        }
    }

    @Test
    void rebuildOfAnAppWithoutFormsIsAFailure() throws Exception {
        // No form was deployed for this app, so it counts 0, carries one error entry, and the
        // overall result is a failure as well.
        JSONObject result = rebuild("i6t_noforms");
        assertEquals(false, result.get("success"));
        JSONObject app = result.getJSONArray("rebuildInfo").getJSONObject(0);
        assertEquals(false, app.get("success"));
        assertEquals(0, app.get("count"));
        assertEquals(1, app.getJSONArray("errorInfo").size());
    }

    @Test
    void badRequestsAnswerTheirMessages() {
        // A blank apps value " " is refused like an empty one, and an unknown type is refused by
        // name.
        assertEquals("apps不能为空！", service.rebuildDym(map("type", "rebuildApp", "params", map("apps", " "))).get("message"));
        assertEquals("taskid不能为空！", service.rebuildDym(map("type", "getRebuildResult", "params", map("logid", "0"))).get("message"));
        assertEquals("暂不提供指令：rebuildX", service.rebuildDym(map("type", "rebuildX", "params", map())).get("message"));
        // A package request that has a type but no action is refused with this message, before any
        // task starts.
        Map<String, Object> noAction = service.DeployPackageMC(map("type", "u", "params", map("pkName", "i6t_pk", "ver", "1.0.0")));
        assertEquals(false, noAction.get("success"));
        assertEquals("请求格式非法，未找到type", noAction.get("message"));
    }

    @Test
    void deployPackageBeforeAndAfterEndWithStatusOne() throws Exception {
        for (String action : new String[]{"before", "after"}) {
            Object taskid = data(service.DeployPackageMC(map("type", "u", "action", action, "params",
                    map("pkName", "i6t_pk", "ver", "1.0.0", "isv", "kd", "appGroup", "", "allAppGray", "false")))).get("taskid");
            // The status poll must carry the same action as the start request; each action's log
            // ends with "end deployPackage <action>, result:1".
            Map<String, Object> d = data(TestSupport.waitDone(() -> service.DeployPackageMC(map("type", "s", "action", action, "params", map("taskid", String.valueOf(taskid), "logid", "0")))));
            assertEquals(1, d.get("status"));
            assertTrue(((List<String>) d.get("content")).contains("end deployPackage " + action + ", result:1"), action);
        }
    }

    @Test
    void preUpgradePhaseDeploysThePackageOtherPhasesOnlyRecordTheirResult() throws Exception {
        // Each task takes a fresh global id, so the three phase tasks below keep separate status
        // and logs.
        long taskid = DB.genGlobalLongId();
        assertEquals(true, preUpgrade(taskid, "preUpgrade", pkg("i6t_pre_form", "i6t_pre")).get("success"));
        assertEquals(1, status(taskid).get("status"));
        assertNotNull(MetadataDao.getIdByNumber("i6t_pre_form", MetaCategory.Form));

        long skip = DB.genGlobalLongId();
        preUpgrade(skip, "upgradeBefore", pkg("i6t_skip_form", "i6t_skip"));
        assertEquals(1, status(skip).get("status"));
        // The upgradeBefore phase ends with status 1 yet its package's form is absent, while the
        // preUpgrade phase above did deploy its form.
        assertNull(MetadataDao.getIdByNumber("i6t_skip_form", MetaCategory.Form));

        long done = DB.genGlobalLongId();
        assertEquals(true, preUpgrade(done, "completed", null).get("success"));
        assertEquals(1, status(done).get("status"));
        // the phase's log line is written just after its result
        assertEquals(1, TestSupport.waitDone(() -> {
            List<String> content = (List<String>) data(service.deployMC(map("type", "s", "params", map("taskid", String.valueOf(done), "logid", "0")))).get("content");
            // Waiting on the log line itself: its presence maps to status 1, its absence to 2, so
            // waitDone keeps polling until the line is written.
            return map("status", content.stream().anyMatch(s -> s.endsWith("phase:COMPLETED result:1")) ? 1 : 2);
        }).get("status"));
    }

    @Test
    void upgradePhaseChecksThePackageParametersFirst() {
        // With no dmurl the upgrade phase answers failure at once, so no task status is polled
        // here.
        assertEquals(false, preUpgrade(DB.genGlobalLongId(), "upgrade", null).get("success"));
    }

    @Test
    void deployThroughTheQueue() throws Exception {
        // With the publish thread off, the deploy goes through the queue; the log line and the
        // deployed form show the consumer ran the publish.
        ConfigurationUtil.setProperty("deploy.publish.thread", "false");
        Object taskid = data(service.deployMC(map("type", "u", "params", map("dmurl", pkg("i6t_mq_form", "i6t_mq"), "ver", "1.0.0")))).get("taskid");
        Map<String, Object> d = status(taskid);
        assertEquals(1, d.get("status"));
        assertTrue(((List<String>) d.get("content")).stream().anyMatch(s -> s.contains("begin Deploy publish!")));
        assertNotNull(MetadataDao.getIdByNumber("i6t_mq_form", MetaCategory.Form));
    }

    @Test
    void aTaskDeliveredAgainReadsResendState() throws Exception {
        ConfigurationUtil.setProperty("deploy.publish.thread", "false");
        // The next message on the deploy queue is set to be delivered again; the "p" status poll
        // must then settle at 3 and the package's form must not be deployed.
        MessageQueue.redeliverNext(DeployPublisher.QUEUE);
        Object taskid = data(service.deployMC(map("type", "u", "params", map("dmurl", pkg("i6t_re_form", "i6t_re"), "ver", "1.0.0")))).get("taskid");
        assertEquals(3, data(TestSupport.waitDone(() -> service.deployMC(map("type", "p", "params", map("taskid", String.valueOf(taskid), "logid", "0"))))).get("status"));
        assertNull(MetadataDao.getIdByNumber("i6t_re_form", MetaCategory.Form));
    }
}
