/*
 * Tests the query endpoints for business objects, relationships and paths. Each returns a
 * "results" array whose url values are shortened with the prefix "p1:", which "url_prefixes" maps
 * back to the server base plus V1 plus "/". The cases cover filtering by type, name patterns,
 * where expressions and path conditions, together with ordering and limits.
 */
package com.lanvebex.i3dxws.rest.service;

import static com.lanvebex.i3dxws.rest.service.Webapp.V1;
import static com.lanvebex.i3dxws.rest.service.Webapp.ok;
import static com.lanvebex.i3dxws.rest.service.Webapp.pid;
import static com.lanvebex.i3dxws.rest.service.Webapp.send;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.junit.Test;

public class QueryTest {

    /**
     * Keeps the server's order, unlike ExpandTest's sorted helper, so the assertions also check
     * orderBy.
     */
    private static List<String> results(final String query, final String key) throws Exception {
        return ok(send("GET", V1 + query, null)).getJsonArray("results").getValuesAs(JsonObject.class).stream()
                .map(result -> result.getString(key)).collect(Collectors.toList());
    }

    @Test
    public void queriesBusByTypeAndNameWithOrderAndLimit() throws Exception {
        // The name list mixes exact names with the pattern Sp*; orderBy=name sorts the matches and
        // limit=3 keeps the first three.
        final String query = "/bus?type=Part&name=Wheel,Sp*,Frame,Bike&select=name&orderBy=name&limit=3";
        assertEquals(Webapp.base() + V1 + "/", ok(send("GET", V1 + query, null)).getJsonObject("url_prefixes").getString("p1"));
        assertEquals(List.of("Bike", "Frame", "Spoke"), results(query, "name"));
        // Result urls are relative to p1, as in p1:bus/B0…01 for Bike.
        assertEquals(List.of("p1:bus/" + pid('B', 1), "p1:bus/" + pid('B', 2), "p1:bus/" + pid('B', 4)), results(query, "url"));
    }

    @Test
    public void queriesBusWithWhere() throws Exception {
        // Decoded, the where parameter reads attribute[Weight] == "3.2".
        assertEquals(List.of("Frame"), results("/bus?where=attribute%5BWeight%5D%20==%20%223.2%22&select=name", "name"));
    }

    @Test
    public void queriesRelationshipsByType() throws Exception {
        assertEquals(List.of("1", "2", "36"), results("/rel?type=Assembly&select=attribute%5BQuantity%5D&orderBy=id", "attribute[Quantity]"));
    }

    @Test
    public void queriesPathsByElementCondition() throws Exception {
        // Repeats the parameter, so the first id is B1 and the id appended by each call is the
        // second.
        final String ids = "&physicalIdsForPathCondition=" + pid('B', 1) + "&physicalIdsForPathCondition=";
        assertEquals(List.of("p1:path/3.1.1.1"), results("/path?pathCondition=startswithsequence" + ids + pid('B', 3), "url"));
        assertEquals(List.of("p1:path/3.1.1.2"), results("/path?pathCondition=endswithany" + ids + pid('B', 5), "url"));
        // An unknown pathCondition value is rejected with 400.
        assertEquals(400, send("GET", V1 + "/path?pathCondition=startswith" + ids + pid('B', 5), null).statusCode());
    }
}
