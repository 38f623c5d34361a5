/*
 * Tests the expand endpoint, which returns a business object with nested relationship lists under
 * "from" or "to". The parameters direction, recurselevel, relpattern, withroots, selectbo and
 * selectrel shape that tree. Bulk expansion through /op/expand is covered too. The seed data form
 * a small bike structure rooted at B1.
 */
package com.lanvebex.i3dxws.rest.service;

import static com.lanvebex.i3dxws.rest.service.Webapp.V1;
import static com.lanvebex.i3dxws.rest.service.Webapp.ok;
import static com.lanvebex.i3dxws.rest.service.Webapp.pid;
import static com.lanvebex.i3dxws.rest.service.Webapp.send;
import static com.lanvebex.i3dxws.rest.service.Webapp.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.Test;

public class ExpandTest {

    /**
     * Expands one business object and parses the 200 response.
     */
    private static JsonObject expand(final int bus, final String query) throws Exception {
        return ok(send("GET", V1 + "/bus/" + pid('B', bus) + "/expand?" + query, null));
    }

    /** The names of the objects at the other end of each relationship, read under that key. */
    private static List<String> names(final JsonArray rels, final String end) {
        // Sorting makes the assertions independent of the order in which relationships come back.
        return rels.getValuesAs(JsonObject.class).stream().map(rel -> rel.getJsonObject(end).getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    public void expandsOneLevelFrom() throws Exception {
        // Without withroots the root carries only its url, not the selectbo values, as the null
        // name check below shows.
        final JsonObject root = expand(1, "from=true&selectbo=name&selectrel=type");
        assertEquals(Webapp.base() + V1 + "/bus/" + pid('B', 1), root.getString("url"));
        assertNull(root.get("name"));
        final JsonArray rels = root.getJsonArray("from");
        assertEquals(List.of("Bike Manual", "Frame", "Wheel"), names(rels, "to"));
        for (JsonObject rel : rels.getValuesAs(JsonObject.class)) {
            assertEquals(rel.getString("url"), Webapp.base() + V1 + "/rel/" + rel.getString("physicalid"));
            // The default depth is one level, so the children carry no nested "from" list.
            assertNull(rel.getJsonObject("to").get("from"));
        }
    }

    @Test
    public void expandsTwoLevelsOfOneRelationshipType() throws Exception {
        // Compared with the one-level test, relpattern=Assembly drops Bike Manual, and
        // recurselevel=2 adds the wheel's own children.
        final JsonObject root = expand(1, "from=true&recurselevel=2&relpattern=Assembly&withroots=true&selectbo=name&selectrel=attribute%5BQuantity%5D");
        assertEquals("Bike", root.getString("name"));
        assertEquals(List.of("Frame", "Wheel"), names(root.getJsonArray("from"), "to"));
        final JsonObject wheelRel = root.getJsonArray("from").getValuesAs(JsonObject.class).stream()
                .filter(rel -> rel.getJsonObject("to").getString("name").equals("Wheel")).findFirst().get();
        assertEquals("2", wheelRel.getString("attribute[Quantity]"));
        // Second level: the relationship's "to" object holds its own "from" list.
        assertEquals(List.of("Spoke"), names(wheelRel.getJsonObject("to").getJsonArray("from"), "to"));
    }

    @Test
    public void expandsToTheParent() throws Exception {
        // Expanding with to=true gives only a "to" list, and each entry's related object sits
        // under "from", here the parent.
        final JsonObject child = expand(3, "to=true&selectbo=name");
        assertNull(child.get("from"));
        assertEquals(List.of("Bike"), names(child.getJsonArray("to"), "from"));
    }

    @Test
    public void expandErrors() throws Exception {
        // Expand is rejected with 400 on a relationship and with 404 for an unknown business
        // object.
        assertEquals(400, send("GET", V1 + "/rel/" + pid('R', 1) + "/expand", null).statusCode());
        assertEquals(404, send("GET", V1 + "/bus/nothing/expand", null).statusCode());
    }

    @Test
    public void bulkExpandGivesTreesInInputOrder() throws Exception {
        // Results follow the input order: index 0 is B3 with its single child, and index 1 is B1
        // with its three.
        final JsonArray results = ok(send("POST", V1 + "/op/expand?from=true&selectbo=name", urls("bus/" + pid('B', 3), "bus/" + pid('B', 1))))
                .getJsonArray("results");
        assertEquals(List.of("Spoke"), names(results.getJsonObject(0).getJsonArray("from"), "to"));
        assertEquals(3, results.getJsonObject(1).getJsonArray("from").size());
    }
}
