package com.lanvebex.i3dxws.rest.service;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp (src/main/webapp and its web.xml, the test classpath first) in an embedded
 * Jetty on a free port, once for all test classes, and calls it over HTTP.
 */
final class Webapp {
    static final String V1 = "/resources/v1/model";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String _base;

    /**
     * This is synchronized so that test classes running in parallel still start only one server.
     */
    static synchronized String base() throws Exception {
        if (_base == null) {
            // Port 0 lets the system pick a free port. The actual port is known only after start.
            final Server server = new Server(0);
            final WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            _base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // The DiscoveryServices stub reads this property, so the URLs the service returns
            // begin with base(). Every send goes through base(), so the property is set before the
            // first request.
            System.setProperty("discovery.publicURL", _base);
        }
        return _base;
    }

    /** Physical ids of the seed in stubs/data.json: kind prefix B, R or P and a number. */
    static String pid(final char kind, final int n) {
        // For example, pid('B', 1) is "B" followed by 30 zeros and a 1, 32 characters in all.
        return String.format("%c%031d", kind, n);
    }

    static HttpResponse<String> send(final String method, final String path, final String body) throws Exception {
        // The stub RestService uses only the user name before the colon.
        final String credentials = Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base() + path)).header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/json")
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
    }

    /** A bulk request body listing the v1 URLs of these resources, given as "bus/ID". */
    static String urls(final String... resources) throws Exception {
        final String prefix = "\"" + base() + V1 + "/";
        // For example, urls("bus/X", "rel/Y") gives
        // {"urls":["<base>/resources/v1/model/bus/X","<base>/resources/v1/model/rel/Y"]}. With no
        // argument, the list still holds one bare prefix rather than being empty.
        return "{\"urls\":[" + prefix + String.join("\"," + prefix, resources) + "\"]}";
    }

    static JsonObject ok(final HttpResponse<String> response) {
        // The body serves as the failure message, so a failed call shows the server's error text.
        assertEquals(response.body(), 200, response.statusCode());
        // This assumes the body is a JSON object.
        return Json.createReader(new StringReader(response.body())).readObject();
    }
}
