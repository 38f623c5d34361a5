/*
 * Pairs an HTTP status with an optional JSON body and converts them into a JAX-RS Response;
 * toResponse writes the body as its JSON text and sets no entity when the body is null, as with
 * the status-only constructor.
 */
package com.lanvebex.i3dxws.rest.service;

import javax.json.JsonValue;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

public class SubResponse 
{
    private final Status _status;
    private final JsonValue _body;

    public SubResponse(final Status status, final JsonValue body) { _status = status; _body = body; }
    public SubResponse(final Status status) { this(status, null); }
    public Status getStatus() { return _status; }
    public JsonValue getBody() { return _body; }

    public Response toResponse() {
            final ResponseBuilder rb = Response.status(_status);
            if (_body != null) {
                rb.entity(_body.toString());
            }
            return rb.build();
        }
}
