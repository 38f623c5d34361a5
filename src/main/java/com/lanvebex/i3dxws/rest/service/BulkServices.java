/*
 * Exposes bulk operations under /op that apply one action to many resource URLs sent in a JSON
 * body, with each batch running inside one matrix transaction. Approve, unsign, promote, demote,
 * reserve, unreserve and expand wrap their WSImplementation call in a BulkCallable and hand it to
 * getBulkResponse, which streams the body's "urls" array and writes every OK sub-response into a
 * "results" array. Delete, patch and fetch read the body themselves. Except for delete, the
 * transaction starts only when the streamed response is written, after the resource method has
 * returned, and the first failure aborts it so earlier changes in the batch are undone.
 */
package com.lanvebex.i3dxws.rest.service;

import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.lanvebex.platform.restServices.RestService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/op")
public class BulkServices extends RestService {

    private static XLogger _logger = XLoggerFactory.getXLogger(BulkServices.class);

    /**
     * A single per-URL action: it gets the open context, the full resource URL and the id cut from
     * the URL's last segment, and the status of its SubResponse decides whether the batch goes on.
     */
    private static interface BulkCallable {
        SubResponse call(matrix.db.Context context, String url, String id) throws Exception;
    }

    /**
     * Repeated select query parameters arrive as one list; signature, comment and selects are
     * captured by the callable and reused unchanged for every URL, in an update transaction that
     * commits only if every approval succeeds.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/approve")
    public Response bulkApprove(
            @Context HttpServletRequest request,
            @QueryParam("signature") final String signature,
            @QueryParam("comment") final String comment,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        // Authentication runs here, before any body is written, while the input stream is passed
        // on unread and is only parsed once the response is streamed.
        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.approve(context, url, id, signature, comment, selects);
            }
        }, true);
    }

    /**
     * Same flow as approve, calling unsign for each URL with the captured signature, comment and
     * selects.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/unsign")
    public Response bulkUnsign(
            @Context HttpServletRequest request,
            @QueryParam("signature") final String signature,
            @QueryParam("comment") final String comment,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.unsign(context, url, id, signature, comment, selects);
            }
        }, true);
    }

    /**
     * Promotes each listed URL in one update transaction; only the select list is passed through.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/promote")
    public Response bulkPromote(@Context HttpServletRequest request,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.promote(context, url, id, selects);
            }
        }, true);
    }

    /**
     * Mirror of promote that calls demote, with the same all-or-nothing commit.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/demote")
    public Response bulkDemote(@Context HttpServletRequest request,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.demote(context, url, id, selects);
            }
        }, true);
    }

    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/reserve")
    public Response bulkReserve(@Context HttpServletRequest request,
            @QueryParam("user") final String user,
            @QueryParam("comment") final String comment,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.reserve(context, url, id, user, comment, selects);
            }
        }, true);
    }

    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/unreserve")
    public Response bulkUnreserve(@Context HttpServletRequest request,
            @QueryParam("select") final List<String> selects)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                return WSImplementation.unreserve(context, url, id, selects);
            }
        }, true);
    }

    /**
     * Unlike the streamed endpoints, reads the whole body as one JSON object and runs the deletion
     * inside this method, returning the single SubResponse that WSImplementation.bulkDelete builds
     * from the body and the request URI.
     */
    @POST @Path("/delete")
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response bulkDelete(@Context HttpServletRequest request)
            throws IOException, MatrixException {

        matrix.db.Context context = authenticate(request);
        // Decodes the body with the charset the request declares, falling back to utf-8 when the
        // client sent none.
        String encoding = request.getCharacterEncoding() == null ? "utf-8" : request.getCharacterEncoding();
        JsonReader jr = Json.createReader(new InputStreamReader(request.getInputStream(), encoding));

        try {
            // The commit does not depend on the status of the sub-response; only an exception from
            // bulkDelete or from commit leads to the abort below.
            context.start(true);
            SubResponse subResponse = WSImplementation.bulkDelete(context, jr.readObject(), request.getRequestURI());
            context.commit();
            return subResponse.toResponse();

        } catch (Exception e) {
            _logger.catching(e);
            context.abort();
            // This is a precise rethrow of an effectively final catch parameter, so only the try
            // block's checked exceptions and unchecked ones can escape, and the declared throws
            // clause covers them.
            throw e;
        }
    }

    /**
     * The whole body is parsed before the response is built: "urls" lists the resources and "ops"
     * is one shared set of operations applied to each of them, all in a single update transaction.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/patch")
    public Response bulkPatch(@Context HttpServletRequest request,
            @QueryParam("select") final List<String> listSelect) throws Exception {

        final matrix.db.Context context = authenticate(request);
        JsonObject jObj = Json.createReader(request.getInputStream()).readObject();
        final List<JsonString> jUrls = jObj.getJsonArray("urls").getValuesAs(JsonString.class);
        final JsonArray opsArray = jObj.getJsonArray("ops");

        return Response.ok(new StreamingOutput() {

            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                JsonGenerator jg = Json.createGenerator(outputStream);
                jg.writeStartObject();
                jg.writeStartArray("results");
                try {
                    // Started inside write, so the transaction spans every URL of the batch;
                    // WSImplementation derives each URL's id and meta type from the URL itself.
                    context.start(true);
                    for (JsonString jsurl : jUrls) {
                        String url = jsurl.getString();
                        String id = WSImplementation.getIdFromResourceURL(url);
                        String metaType = WSImplementation.getMetaTypeFromResourceUrl(url);
                        try {
                            SubResponse subResponse = WSImplementation.update(context, opsArray, url, id, metaType, listSelect);

                            if (subResponse.getStatus().equals(Response.Status.OK)) {
                                jg.write(subResponse.getBody());
                            } else {
                                // A non-OK update aborts the batch through the
                                // WebApplicationException branch below, which aborts the
                                // transaction and rethrows.
                                throwWebApplicationException(subResponse);
                            }
                        } catch (WebApplicationException wae) {
                            // A WebApplicationException is rethrown as is so its status is kept,
                            // while any other per-URL failure is wrapped as 500; both reach the
                            // outer handlers, which abort the transaction.
                            throw wae;
                        } catch (Exception e) {
                            throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
                        }
                    }

                    // The commit comes before the closing brackets, so the JSON is completed only
                    // once every update is committed; a failing commit lands in the generic
                    // handler and is aborted.
                    context.commit();
                    // The first end closes the "results" array and the second closes the root
                    // object.
                    jg.writeEnd();
                    jg.writeEnd();
                    jg.close();
                } catch (WebApplicationException e) {
                    // If the abort itself fails, the abort error takes the original exception as
                    // its cause and is raised as 500, replacing the original status.
                    try {
                        context.abort();
                    } catch (Exception abortException) {
                        abortException.initCause(e);
                        throw new WebApplicationException(abortException, Response.Status.INTERNAL_SERVER_ERROR);
                    }
                    throw e;
                } catch (Exception e) {
                    // Other exceptions, such as a failed commit, are aborted in the same way and
                    // then reported as 500.
                    try {
                        context.abort();
                    } catch (Exception abortException) {
                        abortException.initCause(e);
                        throw new WebApplicationException(abortException, Response.Status.INTERNAL_SERVER_ERROR);
                    }

                    throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
                }
            }
        }).build();
    }

    /**
     * Expands from each listed resource using the captured bus and relationship selects, where
     * clauses, direction flags, patterns, recurse level, limit and fixed points; update is false,
     * so the transaction is aborted at the end and nothing is committed.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/expand")
    public Response bulkExpand(@Context HttpServletRequest request,
            @QueryParam("selectbo") final List<String> busSelect,
            @QueryParam("selectrel") final List<String> relSelect,
            @QueryParam("wherebo") final String busWhere,
            @QueryParam("whererel") final String relWhere,
            @QueryParam("from") final Boolean getFrom,
            @QueryParam("to") final Boolean getTo,
            @QueryParam("relpattern") final String relPattern,
            @QueryParam("typepattern") final String typePattern,
            @QueryParam("recurselevel") final Integer recurseToLevel,
            @QueryParam("limit") final Integer resultLimit,
            @QueryParam("withroots") final Boolean withroots,
            @QueryParam("fixedpointsids") final List<String> fixedPoints,
            @QueryParam("notsubstitute") final Boolean notsubstitute)
            throws IOException, MatrixException {

        return getBulkResponse(authenticate(request), request.getInputStream(), new BulkCallable() {

            public SubResponse call(matrix.db.Context context, String url, String id) throws MatrixException {
                // strip the last two path segments of the resource URL
                String partialUrl = url.substring(0, url.lastIndexOf('/', url.lastIndexOf('/') - 1));
                // For "/x/model/bus/42" the last '/' is at index 12 and the one before it at 8, so
                // partialUrl is "/x/model" and id is "42"; a URL with fewer than two '/' makes the
                // index -1, substring throws, and the batch fails with 500.
                return WSImplementation.expand(context, partialUrl, id, busSelect, relSelect, busWhere, relWhere, getFrom, getTo, relPattern, typePattern, recurseToLevel, resultLimit, withroots, fixedPoints, notsubstitute);
            }

        }, false);
    }


    /**
     * Reads the "urls" array up front, then during streaming lets
     * WSImplementation.buildResponseForBulkFetch write each result straight into the open
     * "results" array inside a read transaction.
     */
    @POST @Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
    @Path("/fetch")
    public Response bulkFetch(@Context HttpServletRequest request,
            @QueryParam("select") final List<String> listSelect)
            throws IOException, MatrixException {

        final matrix.db.Context context = authenticate(request);
        final List<JsonString> jUrls = Json.createReader(request.getInputStream()).readObject().getJsonArray("urls").getValuesAs(JsonString.class);

        return Response.ok(new StreamingOutput() {
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                JsonGenerator jg = null;

                try {
                    // The non-update transaction starts before the generator exists, so a failing
                    // start surfaces as a 500 before any JSON is written.
                    context.start(false);

                    jg = Json.createGenerator(outputStream);
                    jg.writeStartObject();
                    jg.writeStartArray("results");
                    try {
                        WSImplementation.buildResponseForBulkFetch(context, jUrls, listSelect, jg);
                    } catch (MatrixException e) {
                        _logger.catching(e);
                        throw new WebApplicationException(e, INTERNAL_SERVER_ERROR);
                    }

                    jg.writeEnd();
                    jg.writeEnd();
                    jg.close();

                } catch (MatrixException e) {
                    throw new WebApplicationException(e, INTERNAL_SERVER_ERROR);
                } finally {
                    // The finally block always aborts, since a fetch keeps no changes; if that
                    // abort throws, its 500 replaces whatever exception was already in flight.
                    try {
                        context.abort();
                    } catch (MatrixException e) {
                        throw new WebApplicationException(e, INTERNAL_SERVER_ERROR);
                    }
                }
            }
        }).build();
    }

    /**
     * Runs the callable on each URL of the body's top-level "urls" array, reading the body with a
     * streaming parser so URLs are handled one by one as they are read; update chooses between a
     * committed write transaction and an aborted read transaction.
     */
    private Response getBulkResponse(final matrix.db.Context context, final InputStream is, final BulkCallable callable, final boolean update) {
        return Response.ok(new StreamingOutput() {

            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                JsonGenerator jg;
                try {
                    context.start(update);
                    jg = Json.createGenerator(outputStream);
                    jg.writeStartObject();

                    jg.writeStartArray("results");

                    // The body is parsed only here, while the response is being written, from the
                    // stream captured when the resource method ran.
                    JsonParser parser = Json.createParser(is);
                    JsonParser.Event event = parser.next();

                    // The root must be a JSON object, otherwise the request fails with 400.
                    if (!event.equals(JsonParser.Event.START_OBJECT)) {
                        throw new WebApplicationException(Status.BAD_REQUEST);
                    }

                    // nesting level of objects below the root; only top-level keys are considered
                    int depth = 0;

                    while (parser.hasNext()) {
                        event = parser.next();
                        // Only keys at depth 0 are examined, so a "urls" key nested inside another
                        // top-level value is ignored; counting objects alone is enough because
                        // keys can only occur inside objects.
                        if (event.equals(JsonParser.Event.KEY_NAME) && depth == 0) {
                            String key = parser.getString();
                            if (key.equals("urls")) {
                                // The "urls" value must be an array and each of its elements a
                                // string, or the batch stops with 400 and earlier work is aborted.
                                if (parser.next() != JsonParser.Event.START_ARRAY) throw new WebApplicationException(Status.BAD_REQUEST);

                                String url;
                                while ((event = parser.next()) != JsonParser.Event.END_ARRAY) {
                                    if (!event.equals(JsonParser.Event.VALUE_STRING)) throw new WebApplicationException(Status.BAD_REQUEST);

                                    url = parser.getString();
                                    // The id is the text after the last '/', so "a/b/42" gives
                                    // "42"; a URL without any '/' is used whole because
                                    // lastIndexOf returns -1 and the substring starts at 0.
                                    String id = url.substring(url.lastIndexOf("/") + 1);
                                    SubResponse subResponse = callable.call(context, url, id);
                                    // OK bodies are appended in URL order; the first non-OK
                                    // sub-response ends the loop through
                                    // throwWebApplicationException and so aborts the whole batch.
                                    if (subResponse.getStatus().equals(Status.OK)) {
                                        jg.write(subResponse.getBody());
                                    } else {
                                        throwWebApplicationException(subResponse);
                                    }
                                }

                                // Leaves the parse after the first "urls" array, so the rest of
                                // the body, including any later "urls" key, is never read; a body
                                // without that key yields an empty results array.
                                break;
                            }
                        } else if (event.equals(JsonParser.Event.START_OBJECT)) {
                            ++depth;
                        } else if (event.equals(JsonParser.Event.END_OBJECT)) {
                            --depth;
                        }
                    }

                    // Update endpoints commit all per-URL changes together, while expand runs with
                    // update false and discards its read transaction.
                    if (update) {
                        context.commit();
                    } else {
                        context.abort();
                    }

                    jg.writeEnd();
                    jg.writeEnd();
                    jg.close();

                } catch (WebApplicationException wae) {
                    // As in bulkPatch, the transaction is aborted before rethrowing, and a failing
                    // abort becomes a 500 that carries the original error as its cause.
                    try {
                        context.abort();
                    } catch (Exception abortException) {
                        abortException.initCause(wae);
                        throw new WebApplicationException(abortException, Status.INTERNAL_SERVER_ERROR);
                    }
                    throw wae;
                } catch (Exception e) {
                    try {
                        context.abort();
                    } catch (Exception abortException) {
                        abortException.initCause(e);
                        throw new WebApplicationException(abortException, Status.INTERNAL_SERVER_ERROR);
                    }

                    throw new WebApplicationException(e, Status.INTERNAL_SERVER_ERROR);
                }
            }
        }).build();
    }

    /**
     * Any 4xx sub-status is collapsed to 400 for the whole request; other statuses are passed
     * through unchanged. The sub-response body, when there is one, is sent as text.
     */
    private void throwWebApplicationException(SubResponse subResponse) {
        // For example, a sub-status of 409 becomes 400, while 500 or 503 is passed on as given.
        int subResponseStatus = subResponse.getStatus().getStatusCode();
        if (subResponseStatus >= 400 && subResponseStatus < 500)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(Objects.toString(subResponse.getBody(), null)).build());
        // Here and in the 4xx branch, Objects.toString with a null default keeps a missing body as
        // a null entity instead of the text "null".
        throw new WebApplicationException(Response.status(subResponse.getStatus()).entity(Objects.toString(subResponse.getBody(), null)).build());
    }
}
