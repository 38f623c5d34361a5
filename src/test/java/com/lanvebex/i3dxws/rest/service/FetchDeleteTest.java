/*
 * Tests fetching and deleting business objects, relationships and paths over v1, including the 404
 * and 401 cases. It also covers bulk fetch and delete through /op/, the difference between the v0
 * and v1 routes, and JsonObjectUtil's typed getters on a parsed JSON object. Deletions target
 * their own seed objects (B6, B7, B8, R6), because the store is shared with the other test
 * classes.
 */
package com.lanvebex.i3dxws.rest.service;

import static com.lanvebex.i3dxws.rest.service.Webapp.V1;
import static com.lanvebex.i3dxws.rest.service.Webapp.ok;
import static com.lanvebex.i3dxws.rest.service.Webapp.pid;
import static com.lanvebex.i3dxws.rest.service.Webapp.send;
import static com.lanvebex.i3dxws.rest.service.Webapp.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.WebApplicationException;

import org.junit.Test;

public class FetchDeleteTest {

    @Test
    public void fetchesBusRelAndPathWithSelects() throws Exception {
        final String path = V1 + "/bus/" + pid('B', 1);
        final JsonObject bus = ok(send("GET", path + "?select=name&select=state", null));
        // The url in the response is absolute: the server base followed by the request path.
        assertEquals(Webapp.base() + path, bus.getString("url"));
        assertEquals("Bike", bus.getString("name"));
        // state is multi-valued, so it comes back as an array, here of four states.
        assertEquals(4, bus.getJsonArray("state").size());

        assertEquals("Assembly", ok(send("GET", V1 + "/rel/2.1.1.1?select=type", null)).getString("type"));
        final JsonArray elements = ok(send("GET", V1 + "/path/" + pid('P', 1) + "?select=element.physicalid", null)).getJsonArray("element.physicalid");
        // element.physicalid lists the path's elements in order, and the third one is B4.
        assertEquals(pid('B', 4), elements.getString(2));
    }

    @Test
    public void unknownIdIsNotFoundAndNoCredentialsIsUnauthorized() throws Exception {
        assertEquals(404, send("GET", V1 + "/bus/nothing", null).statusCode());
        assertEquals(404, send("GET", V1 + "/rel/nothing", null).statusCode());
        // This request is built by hand, bypassing send, so it carries no Authorization header,
        // and the service answers 401.
        final HttpRequest anonymous = HttpRequest.newBuilder(URI.create(Webapp.base() + V1 + "/bus/" + pid('B', 1))).build();
        assertEquals(401, HttpClient.newHttpClient().send(anonymous, BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void deletesBusAndRelationship() throws Exception {
        assertEquals(204, send("DELETE", V1 + "/bus/" + pid('B', 6), null).statusCode());
        assertEquals(404, send("GET", V1 + "/bus/" + pid('B', 6), null).statusCode());
        // A second delete of the same object gives 404, not 204.
        assertEquals(404, send("DELETE", V1 + "/bus/" + pid('B', 6), null).statusCode());
        assertEquals(204, send("DELETE", V1 + "/rel/2.1.1.5", null).statusCode());
        assertEquals(404, send("GET", V1 + "/rel/2.1.1.5", null).statusCode());
    }

    @Test
    public void bulkFetchCarriesExactlyTheAskedSelects() throws Exception {
        final JsonArray results = ok(send("POST", V1 + "/op/fetch?select=type", urls("bus/" + pid('B', 2), "rel/" + pid('R', 2)))).getJsonArray("results");
        assertEquals(2, results.size());
        for (JsonObject result : results.getValuesAs(JsonObject.class)) {
            // Each bulk result holds exactly the requested selects plus url.
            assertEquals(Set.of("url", "type"), result.keySet());
        }
    }

    @Test
    public void bulkDeleteRemovesAllOrNothing() throws Exception {
        assertEquals(204, send("POST", V1 + "/op/delete", urls("bus/" + pid('B', 7), "rel/" + pid('R', 6))).statusCode());
        assertEquals(404, send("GET", V1 + "/bus/" + pid('B', 7), null).statusCode());
        assertEquals(404, send("GET", V1 + "/rel/" + pid('R', 6), null).statusCode());

        // Only a failure status is required here, not a specific code; the check of B8 that
        // follows shows the valid half of the batch was not deleted.
        assertTrue(send("POST", V1 + "/op/delete", urls("bus/" + pid('B', 8), "bus/nothing")).statusCode() >= 400);
        assertEquals(200, send("GET", V1 + "/bus/" + pid('B', 8), null).statusCode());
    }

    @Test
    public void onlyVersionOnePublishesBulkEndpoints() throws Exception {
        final String body = urls("bus/" + pid('B', 1));
        // The v0 route serves single fetches but not the bulk /op/ endpoints.
        assertTrue(send("POST", "/resources/v0/model/op/fetch", body).statusCode() >= 400);
        assertEquals(200, send("POST", V1 + "/op/fetch", body).statusCode());
        assertEquals(200, send("GET", "/resources/v0/model/bus/" + pid('B', 1), null).statusCode());
    }

    @Test
    public void jsonObjectUtilReadsTypedValuesAndRejectsWrongTypes() {
        // The literal holds one value of each JSON type, so each getter is tried against matching
        // and mismatching types.
        final JsonObjectUtil util = new JsonObjectUtil(Json.createReader(new StringReader(
                "{\"s\":\"x\",\"i\":3,\"f\":1.5,\"b\":true,\"l\":[\"a\",\"b\"],\"n\":null}")).readObject());
        assertEquals("x", util.getString("s"));
        assertEquals(Integer.valueOf(3), util.getInt("i"));
        assertEquals(Boolean.TRUE, util.getBool("b"));
        assertEquals(Arrays.asList("a", "b"), util.getList("l"));
        // A JSON null and a missing key both read as null.
        assertNull(util.getString("n"));
        assertNull(util.getList("missing"));
        // getString on a number or an array, and getInt on 1.5, must throw WebApplicationException
        // with 400; fail(key) runs only when nothing is thrown, and its AssertionError is not
        // caught by this catch.
        for (String key : new String[] { "i", "f", "l" }) {
            try {
                if (key.equals("f")) {
                    util.getInt(key);
                } else {
                    util.getString(key);
                }
                fail(key);
            } catch (WebApplicationException e) {
                assertEquals(400, e.getResponse().getStatus());
            }
        }
    }
}
