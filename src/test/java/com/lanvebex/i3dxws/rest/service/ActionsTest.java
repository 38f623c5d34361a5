/*
 * Tests the v1 write actions over HTTP against the embedded webapp: PATCH of business objects and
 * relationships, signature approve and unsign, lifecycle promote and demote, reserve and
 * unreserve, and the bulk /op/ endpoints. Every request goes through Webapp.send, and ok fails the
 * test unless the status is 200 and then parses the body. Webapp starts the server once for all
 * test classes, so these tests change data that the others also see. For that reason each test
 * works on its own seed objects (B9 to B18), and B12 serves as the object on which actions fail.
 */
package com.lanvebex.i3dxws.rest.service;

import static com.lanvebex.i3dxws.rest.service.Webapp.V1;
import static com.lanvebex.i3dxws.rest.service.Webapp.ok;
import static com.lanvebex.i3dxws.rest.service.Webapp.pid;
import static com.lanvebex.i3dxws.rest.service.Webapp.send;
import static com.lanvebex.i3dxws.rest.service.Webapp.urls;
import static org.junit.Assert.assertEquals;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.Test;

public class ActionsTest {

    /**
     * The value is inserted as raw JSON text, so callers quote strings themselves:
     * replace("description", "[\"light\",\"soft\"]") gives
     * {"op":"replace","path":"description","value":["light","soft"]}.
     */
    private static String replace(final String path, final String value) {
        return "{\"op\":\"replace\",\"path\":\"" + path + "\",\"value\":" + value + "}";
    }

    /**
     * pid zero-pads the number to 31 digits, so action(10, "approve", "signature=Review") gives V1
     * + "/bus/B" + 29 zeros + "10/approve?signature=Review".
     */
    private static String action(final int bus, final String action, final String query) {
        return V1 + "/bus/" + pid('B', bus) + "/" + action + "?" + query;
    }

    @Test
    public void patchesBusAndRelationship() throws Exception {
        // Brackets in select keys must be URL-encoded (%5B, %5D), but the response keys carry them
        // raw; the two-operation patch also shows that a multi-valued field is written and read
        // back as a JSON array.
        final JsonObject bus = ok(send("PATCH", V1 + "/bus/" + pid('B', 9) + "?select=attribute%5BWeight%5D&select=description",
                "[" + replace("attribute[Weight]", "\"0.5\"") + "," + replace("description", "[\"light\",\"soft\"]") + "]"));
        assertEquals("0.5", bus.getString("attribute[Weight]"));
        assertEquals("soft", bus.getJsonArray("description").getString(1));

        final JsonObject rel = ok(send("PATCH", V1 + "/rel/" + pid('R', 7) + "?select=attribute%5BUsage%5D", "[" + replace("attribute[Usage]", "\"required\"") + "]"));
        assertEquals("required", rel.getString("attribute[Usage]"));

        // The patch names a field B12 lacks, which the MQLCommand stub rejects, and the expected
        // status is 500, not 400.
        assertEquals(500, send("PATCH", V1 + "/bus/" + pid('B', 12), "[" + replace("attribute[Color]", "\"red\"") + "]").statusCode());
    }

    @Test
    public void approvesThenUnsigns() throws Exception {
        // Starts with & so it can be appended after the action's own parameters.
        final String select = "&select=signature%5BReview%5D.approved&select=signature%5BReview%5D.comment";
        final JsonObject approved = ok(send("POST", action(10, "approve", "signature=Review&comment=fine" + select), null));
        assertEquals("TRUE", approved.getString("signature[Review].approved"));
        assertEquals("fine", approved.getString("signature[Review].comment"));
        // Depends on the approve above having run first: unsign on the same object turns approved
        // back to FALSE.
        assertEquals("FALSE", ok(send("POST", action(10, "unsign", "signature=Review" + select), null)).getString("signature[Review].approved"));
    }

    @Test
    public void approveErrors() throws Exception {
        // Three error classes: a missing signature parameter is 400, a signature the object lacks
        // is 500, and an unknown id is 404.
        assertEquals(400, send("POST", action(12, "approve", "select=name"), null).statusCode());
        assertEquals(500, send("POST", action(12, "approve", "signature=Review"), null).statusCode());
        assertEquals(404, send("POST", V1 + "/bus/nothing/approve?signature=Review", null).statusCode());
    }

    @Test
    public void promotesThenDemotes() throws Exception {
        // Promote moves current one step forward in the object's state list and demote one step
        // back, so the pair leaves B11 where it started.
        assertEquals("Frozen", ok(send("POST", action(11, "promote", "select=current"), null)).getString("current"));
        assertEquals("In Work", ok(send("POST", action(11, "demote", "select=current"), null)).getString("current"));
        assertEquals(500, send("POST", action(12, "promote", "select=current"), null).statusCode());
    }

    @Test
    public void reservesThenUnreserves() throws Exception {
        final JsonObject reserved = ok(send("POST", action(13, "reserve", "user=bob&comment=mine&select=reservedby&select=reservedcomment"), null));
        assertEquals("bob", reserved.getString("reservedby"));
        assertEquals("mine", reserved.getString("reservedcomment"));
        final JsonObject unreserved = ok(send("POST", action(13, "unreserve", "select=reserved&select=reservedby"), null));
        assertEquals("FALSE", unreserved.getString("reserved"));
        // After unreserve the reservedby key is absent from the response, so get returns null
        // rather than an empty string.
        assertEquals(null, unreserved.get("reservedby"));
    }

    @Test
    public void bulkPromoteGivesResultsInInputOrder() throws Exception {
        // B15 is listed before B14 and the results follow that order, so index 0 is B15.
        final JsonArray results = ok(send("POST", V1 + "/op/promote?select=name&select=current", urls("bus/" + pid('B', 15), "bus/" + pid('B', 14))))
                .getJsonArray("results");
        assertEquals("Rack", results.getJsonObject(0).getString("name"));
        assertEquals("Frozen", results.getJsonObject(0).getString("current"));
        assertEquals("In Work", results.getJsonObject(1).getString("current"));
    }

    @Test
    public void failedBulkActionCommitsNothing() throws Exception {
        // A batch whose second object cannot be promoted fails with 500, and one naming an unknown
        // URL fails with 400; the read of B16 afterwards shows neither batch kept its promotion.
        assertEquals(500, send("POST", V1 + "/op/promote", urls("bus/" + pid('B', 16), "bus/" + pid('B', 12))).statusCode());
        assertEquals(400, send("POST", V1 + "/op/promote", urls("bus/" + pid('B', 16), "bus/nothing")).statusCode());
        assertEquals("Private", ok(send("GET", V1 + "/bus/" + pid('B', 16) + "?select=current", null)).getString("current"));
    }

    @Test
    public void bulkPatchUpdatesEachUrl() throws Exception {
        // The ops array is spliced in by rewriting the closing "]}" of the urls body, giving
        // {"urls":[...],"ops":[...]}; this relies on "]}" appearing nowhere else in that body.
        final JsonArray results = ok(send("POST", V1 + "/op/patch?select=attribute%5BWeight%5D",
                urls("bus/" + pid('B', 17), "bus/" + pid('B', 18)).replace("]}", "],\"ops\":[" + replace("attribute[Weight]", "\"9\"") + "]}")))
                .getJsonArray("results");
        assertEquals(2, results.size());
        assertEquals("9", results.getJsonObject(1).getString("attribute[Weight]"));
        assertEquals("9", ok(send("GET", V1 + "/bus/" + pid('B', 17) + "?select=attribute%5BWeight%5D", null)).getString("attribute[Weight]"));

        // The Document B5 has no Weight: the batch fails and the update of B17 is not kept.
        assertEquals(500, send("POST", V1 + "/op/patch", urls("bus/" + pid('B', 17), "bus/" + pid('B', 5)).replace("]}", "],\"ops\":[" + replace("attribute[Weight]", "\"10\"") + "]}")).statusCode());
        // B17 still holds the 9 from the first batch, so the failed batch rolled back its change
        // to B17.
        assertEquals("9", ok(send("GET", V1 + "/bus/" + pid('B', 17) + "?select=attribute%5BWeight%5D", null)).getString("attribute[Weight]"));
    }
}
