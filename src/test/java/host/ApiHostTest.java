/*
 * Checks that the deploy/getVer endpoint served by ApiHost returns the version just saved through
 * StandardVersion. The host starts on port 0 so the operating system picks a free port, which the
 * test reads back from the server address. The server is stopped in finally even when an assertion
 * fails.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.service.upgrade.StandardVersion;
import kd.bos.service.upgrade.TestSupport;
import kd.bos.service.upgrade.entity.DeployParam;

class ApiHostTest {

    @Test
    void getVerAnswersTheSavedVersionThroughTheHost() throws Exception {
        TestSupport.context("demo", 1L);
        DeployParam param = new DeployParam();
        param.setFullVer("7.1.0");
        new StandardVersion(param).saveVer();

        HttpServer server = ApiHost.start(0);
        try {
            HttpResponse<String> res = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/deploy/getVer"))
                            .POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, res.statusCode());
            // The body is JSON, so the version string arrives wrapped in quotes.
            assertEquals("\"7.1.0\"", res.body());
        } finally {
            server.stop(0);
        }
    }
}
