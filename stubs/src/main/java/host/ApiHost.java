/*
 * Stand-in for the platform's web-API gateway (the start): receives JSON requests on 127.0.0.1,
 * sets the request context from the X-Account and X-User headers and calls this module's
 * services; it answers each method's return value as JSON. Port: -Dhost.port (default 8080).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.service.metadata.MultiLangMetadataUpdate;
import kd.bos.service.metadata.design.DomainModelCustomExtHandler;
import kd.bos.service.metadata.multilangapi.model.UpdateTermInfo;
import kd.bos.service.metadata.multilangapi.service.MultiLangAnalysis;
import kd.bos.service.metadata.multilangapi.service.MultiLangUpdateTerm;
import kd.bos.service.upgrade.DeployConsumer;
import kd.bos.service.upgrade.MQDeployService;
import kd.bos.service.upgrade.MQDeployServiceImpl;

public final class ApiHost {
    private static final Object NO_ROUTE = new Object();
    private final MQDeployService deployService = new MQDeployServiceImpl();

    private ApiHost() {
    }

    public static HttpServer start(int port) throws IOException {
        ApiHost host = new ApiHost();
        // the platform's queue configuration registers the deploy consumer
        DeployConsumer.register();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", host::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("host.port", "8080"));
        start(port);
        System.out.println("ApiHost listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        Object answer;
        int code = 200;
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            String account = ex.getRequestHeaders().getFirst("X-Account");
            String user = ex.getRequestHeaders().getFirst("X-User");
            RequestContext.set(new RequestContext(account == null ? "demo" : account, user == null ? 1L : Long.parseLong(user)));
            answer = route(ex.getRequestURI().getPath(), body);
            if (answer == NO_ROUTE) {
                code = 404;
                answer = Map.of("success", false, "message", "no route " + ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            code = 500;
            answer = Map.of("success", false, "message", String.valueOf(e.getMessage()));
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    Object route(String path, JSONObject body) {
        if (path.startsWith("/deploy/")) {
            return deploy(path.substring("/deploy/".length()), body);
        }
        switch (path) {
            case "/multilang/update":
                return new MultiLangMetadataUpdate().doCustomService(body);
            case "/multilang/analysis": {
                MultiLangAnalysis analysis = new MultiLangAnalysis(body.getJSONArray("numbers").toJavaList(String.class),
                        body.getString("lang"), body.getString("filterLang"));
                analysis.analysisMultiLang();
                Map<String, Object> result = new HashMap<>();
                result.put("sqlStruct", analysis.getSqlStructMap());
                result.put("info", analysis.getMetaMultiLangInfo());
                result.put("error", analysis.getError());
                return result;
            }
            case "/multilang/term": {
                MultiLangUpdateTerm term = new MultiLangUpdateTerm(body.getJSONArray("targetLang").toJavaList(String.class),
                        body.getJSONArray("terms").toJavaList(UpdateTermInfo.class));
                term.updateMultiLangTerm();
                Map<String, Object> result = new HashMap<>();
                result.put("success", term.getSuccess());
                result.put("error", term.getError());
                return result;
            }
            case "/design/ext": {
                Map<String, Object> model = body.getJSONObject("model");
                DomainModelCustomExtHandler.extHandler(model, body.getString("modelType"));
                return model;
            }
            default:
                return NO_ROUTE;
        }
    }

    @SuppressWarnings("unchecked")
    private Object deploy(String method, JSONObject body) {
        Map<String, Object> params = body.getJSONObject("params");
        switch (method) {
            case "deployMC":
                return deployService.deployMC(body);
            case "AppDeploy":
                return deployService.AppDeploy(body);
            case "DeployPackageMC":
                return deployService.DeployPackageMC(body);
            case "rebuildDym":
                return deployService.rebuildDym(body);
            case "genDeploySql":
                return deployService.genDeploySql(body);
            case "deploySql":
                return deployService.deploySql(params, (List<String>) (List<?>) body.getJSONArray("sqlList"));
            case "deployDym":
                return deployService.deployDym(params, body.getString("content"));
            case "deployXML":
                return deployService.deployXML(params, body.getString("content"));
            case "getVer":
                return deployService.getVer();
            case "getAppIteration":
                return deployService.getAppIteration(body.getString("appId"));
            default:
                return NO_ROUTE;
        }
    }
}
