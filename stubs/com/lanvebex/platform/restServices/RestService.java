/*
 * Stand-in for the platform's RestService. The sign-in service is not rebuilt: the context is
 * opened for the user named in the HTTP Basic Authorization header, and the password is not
 * checked. A request without that header gets 401.
 */
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import matrix.db.Context;

public class RestService {

    protected Context authenticate(final HttpServletRequest request) {
        final String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        final String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        final int colon = credentials.indexOf(':');
        return new Context(colon < 0 ? credentials : credentials.substring(0, colon));
    }
}
