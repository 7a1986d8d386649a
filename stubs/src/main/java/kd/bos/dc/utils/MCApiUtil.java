/* Stand-in for the platform's management-console client: posts the params as JSON to mc.server.url + path and returns the body. */
package kd.bos.dc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class MCApiUtil {

    private MCApiUtil() {
    }

    public static String callMcApiService(String path, String contentType, Map<String, String> header,
            Map<String, Object> params, int timeoutSeconds) throws IOException, InterruptedException {
        String base = System.getProperty("mc.server.url");
        String url = base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params), StandardCharsets.UTF_8));
        if (header != null) {
            header.forEach(builder::header);
        }
        builder.setHeader("Content-Type", contentType);
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeoutSeconds)).build();
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }
}
